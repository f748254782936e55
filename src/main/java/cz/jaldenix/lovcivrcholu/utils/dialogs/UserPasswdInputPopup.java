/*
 * Dialog that asks the logged-in user to type their password again and reports whether it matches.
 * onCreate shows the logged user's name, resets both flags and wires the login button. The button
 * looks up a user by the shown name and the hashed typed password through the database helper. A
 * match sets passwdOK and dismisses; a miss shows a long toast and keeps the dialog open. Callers
 * read isCanceled and isPasswdOK after it closes.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.utils.Tools;

public class UserPasswdInputPopup extends BaseDialog
{
    private Boolean canceled=true;
    /**
     * Set true only when the lookup returns a user.
     */
    private Boolean passwdOK = false;

    Button b_login;
    EditText et_passwd1;
    TextView tv_userName;

    public UserPasswdInputPopup(Context context)
    {
        super(context);
    }

    public UserPasswdInputPopup(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    protected UserPasswdInputPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.user_passwd_input_popup);

        User loggedUser = LovciVrcholu.getDatabaseHelper().getLoggedUser();


        tv_userName = (TextView) findViewById(R.id.tv_userName);
        et_passwd1 = (EditText) findViewById(R.id.et_passwd1);
        b_login = (Button) findViewById(R.id.b_login);
        // With no logged user the label keeps whatever text the layout gives it, and that text is
        // what the button's lookup uses.
        if(loggedUser!=null)
            tv_userName.setText(loggedUser.getUserName());
        // Both flags are reset before the button can be pressed.
        passwdOK = false;
        canceled = true;
        b_login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                User user = LovciVrcholu.getDatabaseHelper().getUser(tv_userName.getText().toString(), Tools.hashPasswd(et_passwd1.getText().toString()));


                if(user==null)
                {
                    Toast.makeText(getOwnerActivity(), R.string.loginError, Toast.LENGTH_LONG).show();
                    passwdOK = false;
                    // A failed attempt also sets canceled to false, so a false isCanceled alone
                    // doesn't mean success; isPasswdOK tells that.
                    canceled = false;
                }
                else
                {
                    passwdOK = true;
                    canceled = false;
                    dismiss();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Tools.showView(view);
    }

    @Override
    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();
    }

    public Boolean isCanceled()
    {
        return canceled;
    }

    public Boolean isPasswdOK()
    {
        return passwdOK;
    }


}
