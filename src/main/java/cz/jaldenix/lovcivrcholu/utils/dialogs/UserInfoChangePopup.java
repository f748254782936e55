/*
 * Dialog that lets the logged-in user enter or change their user name, full name, e-mail and
 * password. onCreate binds the fields and picks one of two save handlers by editMode, then calls
 * init. init loads the logged user from the database helper into userOld, builds userNew from it
 * and prefills the fields. With editMode false the save button checks the fields and writes them,
 * with the password hashed, into userNew; with editMode true it checks the e-mail and an optional
 * password change and writes changes straight into userOld. Each successful save clears canceled
 * and dismisses, so the caller reads getCanceled and then the matching user after the dialog
 * closes.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.utils.Tools;

/**
 * Class for popup dialog, allowing user change basic data about it self
 *
 */
public class UserInfoChangePopup extends BaseDialog
{
    Button b_save;
    EditText et_userName;
    EditText et_nameSurname;
    EditText et_passwd1;
    EditText et_passwd2;
    EditText et_email;
    /**
     * userOld is the loaded logged-in user and is changed in place by edit mode; userNew is filled
     * by the other mode.
     */
    private User userOld;
    private User userNew;
    /**
     * Starts true and is set false only in the success branches of the two save handlers, so
     * closing the dialog any other way leaves it true.
     */
    private Boolean canceled=true;
    /**
     * Only the context/editMode constructor sets this; the other constructors leave it false,
     * which selects convertClickListener.
     */
    private boolean editMode=false;

    public UserInfoChangePopup(Context context, boolean editMode)
    {
        super(context);
        this.editMode = editMode;
    }

    public UserInfoChangePopup(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    protected UserInfoChangePopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.user_info_change_popup);


        et_userName = (EditText) findViewById(R.id.et_userName);
        et_nameSurname = (EditText) findViewById(R.id.et_nameSurname);
        et_email = (EditText) findViewById(R.id.et_email);
        et_passwd1 = (EditText) findViewById(R.id.et_passwd1);
        et_passwd2 = (EditText) findViewById(R.id.et_passwd2);
        b_save = (Button) findViewById(R.id.b_save);
        // The handler is chosen once here, so editMode has to be set before the dialog is created.
        b_save.setOnClickListener(editMode?editClickListener:convertClickListener);
        // In edit mode the user name can't be edited, so the handler's user name check normally
        // sees the prefilled value and leaves it as is.
        et_userName.setEnabled(!editMode);
        init();
    }

    @Override
    public void show()
    {
        super.show();
        Tools.showView(view);
    }

    @Override
    public void dismiss()
    {
        Tools.hideView(view);
        super.dismiss();
    }

    private void init()
    {
        // Precondition: a user must be logged in, because userOld is dereferenced right below.
        userOld = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        // userNew is built through User's constructor that takes a User; the convert handler later
        // sets user name, full name, e-mail and password on it.
        userNew = new User(userOld);
        et_userName.setText(userOld.getUserName());
        et_email.setText(userOld.getEmail());
        et_nameSurname.setText(userOld.nameSurname);
    }

    public User getUserNew()
    {
        return userNew;
    }

    public User getUserOld()
    {
        return userOld;
    }

    public Boolean getCanceled() {
        return canceled;
    }

    /**
     * Checks run in order and stop at the first failure, which shows one short toast and keeps the
     * dialog open; e.g. an empty e-mail together with mismatched passwords reports only the e-mail
     * error.
     */
    View.OnClickListener convertClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(et_userName.getText().toString() == null || et_userName.getText().toString().isEmpty())
            {
                Toast.makeText(getContext(), R.string.userNameError, Toast.LENGTH_SHORT).show();
            }
            else if(et_nameSurname.getText().toString().compareTo(et_nameSurname.getText().toString()) != 0)
            {
                Toast.makeText(getContext(), R.string.userNameSurnameError, Toast.LENGTH_SHORT).show();

            }
            else if(et_email.getText().toString() == null || et_email.getText().toString().isEmpty())
            {
                Toast.makeText(getContext(), R.string.userEmailError, Toast.LENGTH_SHORT).show();
            }
            else if(!Tools.isEmailValid(et_email.getText().toString()))
            {
                Toast.makeText(getContext(), R.string.userEmailVallidationError, Toast.LENGTH_SHORT).show();
            }
            else if(et_passwd1.getText().toString() == null || et_passwd1.getText().toString().isEmpty())
            {
                Toast.makeText(getContext(), R.string.userPasswdError, Toast.LENGTH_SHORT).show();
            }
            else if(et_passwd2.getText().toString() == null || et_passwd2.getText().toString().isEmpty())
            {
                Toast.makeText(getContext(), R.string.userPasswd2Error, Toast.LENGTH_SHORT).show();
            }
            else if(et_passwd1.getText().toString().compareTo(et_passwd2.getText().toString()) != 0)
            {
                Toast.makeText(getContext(), R.string.userPasswdVerificationError, Toast.LENGTH_SHORT).show();
            }
            else
            {
                canceled = false;
                userNew.setUserName(et_userName.getText().toString());
                userNew.setNameSurname(et_nameSurname.getText().toString());
                userNew.setEmail(et_email.getText().toString());
                // The password is stored as the result of Tools.hashPasswd, not as the typed text.
                userNew.setPasswd(Tools.hashPasswd(et_passwd1.getText().toString()));
                dismiss();
            }
        }
    };

    /**
     * The e-mail must pass Tools.isEmailValid in every case; then, if either password field has
     * text, both must be filled and equal before anything is saved, while two empty password
     * fields skip the password change.
     */
    View.OnClickListener editClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(!Tools.isEmailValid(et_email.getText().toString()))
            {
                Toast.makeText(getContext(), R.string.userEmailVallidationError, Toast.LENGTH_SHORT).show();
            }
            else if(!(et_passwd1.getText().toString() == null || et_passwd1.getText().toString().isEmpty()) || !(et_passwd2.getText().toString() == null || et_passwd2.getText().toString().isEmpty()))
            {
                if(et_passwd1.getText().toString() == null || et_passwd1.getText().toString().isEmpty())
                {
                    Toast.makeText(getContext(), R.string.userPasswdError, Toast.LENGTH_SHORT).show();
                }
                else if(et_passwd2.getText().toString() == null || et_passwd2.getText().toString().isEmpty())
                {
                    Toast.makeText(getContext(), R.string.userPasswd2Error, Toast.LENGTH_SHORT).show();
                }
                else if(et_passwd1.getText().toString().compareTo(et_passwd2.getText().toString()) != 0)
                {
                    Toast.makeText(getContext(), R.string.userPasswdVerificationError, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The new password hash is set on userOld before the other fields are
                    // compared.
                    userOld.setPasswd(Tools.hashPasswd(et_passwd1.getText().toString()));
                    canceled = false;
                    // Each field is copied to userOld only when it is non-empty and differs from
                    // the stored value, so clearing a field keeps the old value; e.g. an empty
                    // full name leaves userOld.nameSurname unchanged.
                    if(et_userName.getText().toString() != null && !et_userName.getText().toString().isEmpty() && userOld.getUserName().compareTo(et_userName.getText().toString()) != 0)
                    {
                        userOld.setUserName(et_userName.getText().toString());
                    }
                    // equals is called on the field's text, so this check also works when
                    // userOld.nameSurname is null.
                    if(et_nameSurname.getText().toString() != null && !et_nameSurname.getText().toString().isEmpty() && !et_nameSurname.getText().toString().equals(userOld.nameSurname))
                    {
                        userOld.setNameSurname(et_nameSurname.getText().toString());
                    }
                    if(et_email.getText().toString() != null && !et_email.getText().toString().isEmpty() && userOld.getEmail().compareTo(et_email.getText().toString()) != 0)
                    {
                        userOld.setEmail(et_email.getText().toString());
                    }

                    dismiss();
                }
            }
            else
            {
                // Both password fields are empty here, so the stored password hash stays and only
                // user name, full name and e-mail can change.
                canceled = false;
                if(et_userName.getText().toString() != null && !et_userName.getText().toString().isEmpty() && userOld.getUserName().compareTo(et_userName.getText().toString()) != 0)
                {
                    userOld.setUserName(et_userName.getText().toString());
                }
                if(et_nameSurname.getText().toString() != null && !et_nameSurname.getText().toString().isEmpty() && !et_nameSurname.getText().toString().equals(userOld.nameSurname))
                {
                    userOld.setNameSurname(et_nameSurname.getText().toString());
                }
                if(et_email.getText().toString() != null && !et_email.getText().toString().isEmpty() && userOld.getEmail().compareTo(et_email.getText().toString()) != 0)
                {
                    userOld.setEmail(et_email.getText().toString());
                }
                dismiss();
            }
        }
    };
}
