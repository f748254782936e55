/*
 * Runs a three-choice quiz about random peaks: each resume restores or starts the day's score and
 * loads a question, and each answer click updates the good or bad counter and loads the next
 * question. Loading runs in loadTask, which picks a peak of the configured country, refreshes its
 * images through PlaceUpdater, and then on the UI thread builds either a text or a photo question
 * from one right and two generated wrong answers on shuffled buttons. The shared answerBlocked
 * flag is set by a click and cleared once the next question is on screen. Scores are kept in a
 * Quiz object, which is sent with QuizUpdater on pause and whenever the user or the day changes.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Locality;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.OverallRating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Quiz;
import cz.jaldenix.lovcivrcholu.model.enums.PlaceType;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.QuizUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.AsyncImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class QuizFragment extends Fragment {
    private ProgressBar progressBar;
    private LinearLayout ll_answers;
    private TextView tv_question;
    private Button b_answer_1;
    private Button b_answer_2;
    private Button b_answer_3;
    private AsyncImageView asyncImageView;
    private RelativeLayout rl_header;

    private TextView tv_good, tv_bad;

    /**
     * Filled by loadQuestionInner for the current question and read later by the text and photo
     * loaders, for example mountains.title and overallRating.numOfAscent.
     */
    private Place place;
    private Country country;
    private Mountains mountains;
    private Locality locality;
    private Image image;
    private OverallRating overallRating;
    private Quiz quiz;

    /**
     * Working values of the question on screen; onClick compares the tapped button text against
     * rightAnswer.
     */
    private String question;
    private String rightAnswer;
    private String wrongAnswer1;
    private String wrongAnswer2;

    /**
     * Created in onViewCreated, which runs before onResume, so it exists before the first question
     * is loaded.
     */
    private Random random;

    /**
     * Set by a click and cleared at the end of loadTextQuestion or loadPhotoQuestion, so taps made
     * while the next question loads are ignored.
     */
    private boolean answerBlocked = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        ll_answers = view.findViewById(R.id.ll_answers);
        tv_question = view.findViewById(R.id.tv_question);
        b_answer_1 = view.findViewById(R.id.b_answer_1);
        b_answer_2 = view.findViewById(R.id.b_answer_2);
        b_answer_3 = view.findViewById(R.id.b_answer_3);
        asyncImageView =  view.findViewById(R.id.asyncImageView);
        rl_header = view.findViewById(R.id.rl_header);
        tv_good = view.findViewById(R.id.tv_good);
        tv_bad = view.findViewById(R.id.tv_bad);
        b_answer_1.setOnClickListener(answerClickListener);
        b_answer_2.setOnClickListener(answerClickListener);
        b_answer_3.setOnClickListener(answerClickListener);
        random = new Random();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadResults runs first because onClick increments quiz.good or quiz.bad, so quiz must
        // exist before any question can be answered.
        loadResults();
        loadQuestion();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause sends the current counts; the listener in sendResultToServer then clears quiz
        // if the fragment is still not resumed.
        sendResultToServer(quiz);
    }

    View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is set only on the three answer buttons, so the cast to Button holds
            // for every call.
            if(answerBlocked && (v != null && ((Button)v).getText() != null)) {
                return;
            }
            answerBlocked = true;
            // The match ignores case, so a wrong answer whose text equals the right one also
            // counts as good.
            if(((Button)v).getText().toString().compareToIgnoreCase(rightAnswer) == 0) {
                quiz.good++;
                animateCounter(tv_good, ""+quiz.good, false);
            }
            else {
                quiz.bad++;
                animateCounter(tv_bad, ""+quiz.bad, true);
            }
            loadQuestion();
        }
    };

    private enum QUESTION_TYPE{
        PEAK_HEIGHT, PEAK_NAME, PEAK_MOUNTAINS, PEAK_COUNTRY, PEAK_LOCALITY, PEAK_ASCENDS
    }

    private void loadQuestion() {
        // The task is built while fields are initialised, before the fragment is attached, when
        // getActivity() gives null; the current activity is set again before each run.
        loadTask.setParentActivity(getActivity());
        loadTask.execute();
    }
    BackgroundTask loadTask = new BackgroundTask(getActivity()) {
        @Override
        public void run() {
            loadQuestionInner();
        }
        /** loadujeme novou otázku, která bude přizpůsobena nastavení v Settings
         * v této metodě musíme vygenerovat otázku, vhodné odpovědi, ostatní vhodné texty
         */
        private void loadQuestionInner() {
            CommonSettings countrySetting = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
            // A missing setting, or one equal to the localised "all" string, is replaced by the
            // value "1" and stored, so later loads read the stored value directly.
            if(countrySetting == null || countrySetting.VALUE.compareTo(getContext().getString(R.string.all))  == 0) {
                countrySetting = new CommonSettings("tv_countries", "1");
                LovciVrcholu.getDatabaseHelper().insertCommonSettings(countrySetting.KEY, countrySetting.VALUE);
            }
            country = LovciVrcholu.getDatabaseHelper().getCountryById(countrySetting.getLongValue());
            place = LovciVrcholu.getDatabaseHelper().getRandomPlace(PlaceType.PEAK, country);
            // These lookups use the ids held by the random place; the loaders read mountains and
            // overallRating when they build answers.
            mountains = LovciVrcholu.getDatabaseHelper().getPohoriByID(place.mountainsID);
            locality = LovciVrcholu.getDatabaseHelper().getLocalityById(place.localityID);
            overallRating = LovciVrcholu.getDatabaseHelper().getOverallRating(place);

            // The choice of question waits for the image update; every branch of the callback
            // posts its UI work with runOnUiThread.
            PlaceUpdater.updatePlaceImages(getActivity(), new TaskListener() {
                @Override
                public void taskMessage(Runnable task, String message) {
                }
                @Override
                public void threadComplete(Runnable runner, int app_task, int status_code, String status_line, String message, Object objData) {
                    if(status_code == 200) {
                        // The database is queried after the update, so images fetched by it count;
                        // with no image only a text question is possible, otherwise nextBoolean
                        // picks photo or text about half the time each.
                        if(LovciVrcholu.getDatabaseHelper().getPlaceRandomImage(place) == null) {
                            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    loadTextQuestion(place);
                                }
                            });
                        }
                        else {
                            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    if(random.nextBoolean()) {
                                        loadPhotoQuestion(place);
                                    }
                                    else {
                                        loadTextQuestion(place);
                                    }
                                }
                            });
                        }
                    }
                    else {
                        if(getActivity() == null) {
                            return;
                        }
                        // On any status other than 200 a network error toast is shown and a text
                        // question is built from the data already stored.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
                                if(getActivity() == null) {
                                    return;
                                }
                                // The question is posted as a second runnable, so it is queued
                                // after the toast call; answerBlocked is cleared both here and at
                                // the end of loadTextQuestion.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        loadTextQuestion(place);
                                        answerBlocked = false;
                                    }
                                });
                            }
                        });
                    }
                }
            }, place);
        }


        private void loadTextQuestion(Place place) {
            // Each of the six types is equally likely; with the groupings below a height question
            // comes up 2 times in 6, a mountains question 3 in 6 and an ascents question 1 in 6.
            QUESTION_TYPE randomQuestion = QUESTION_TYPE.values()[random.nextInt(QUESTION_TYPE.values().length)];
            switch (randomQuestion) {

                case PEAK_COUNTRY:
                case PEAK_HEIGHT:
                    question = getString(R.string.quiz_question_height);
                    rightAnswer = ""+place.height;
                    // Wrong heights lie up to 249 below and up to 249 above the real one; for a
                    // height of 1602 they fall in 1353..1602 and 1602..1851.
                    wrongAnswer1 = ""+(place.height - random.nextInt(250));
                    wrongAnswer2 = ""+(place.height + random.nextInt(250));
                    break;

                case PEAK_NAME:
                case PEAK_LOCALITY:
                case PEAK_MOUNTAINS:
                    question = getString(R.string.quiz_question_mountains_name);
                    rightAnswer = mountains.title;
                    wrongAnswer1 = LovciVrcholu.getDatabaseHelper().getRandomMountainsName(country);
                    wrongAnswer2 = LovciVrcholu.getDatabaseHelper().getRandomMountainsName(country);
                    break;

                case PEAK_ASCENDS:
                    question = getString(R.string.quiz_question_number_ascends);
                    rightAnswer = ""+overallRating.numOfAscent;
                    // With no recorded ascents the spread comes from a random base of 0..14
                    // instead. Example with 10 ascents: maxNum 10, maxDif 15, minDif 5, so min is
                    // 6..10 and max is 10..24.
                    double maxNum = overallRating.numOfAscent == 0 ? random.nextInt(15) : overallRating.numOfAscent;
                    int maxDif = (int)(1.5*maxNum);
                    int minDif = (int)(maxNum - 0.5*maxNum);
                    // Random.nextInt throws for a bound of zero or less, so both bounds are raised
                    // to at least 1; with a base of 1, minDif truncates to 0 and becomes 1.
                    if(minDif <= 0) {
                        minDif = 1;
                    }
                    if(maxDif <= 0) {
                        maxDif = 1;
                    }
                    long min = overallRating.numOfAscent != 0 ? (overallRating.numOfAscent - random.nextInt(minDif)) : random.nextInt(minDif);
                    long max = overallRating.numOfAscent + random.nextInt(maxDif);

                    // Any negative result is made positive with a sign flip.
                    if(min < 0) {
                        min *= -1;
                    }
                    if(max < 0) {
                        max *= -1;
                    }
                    // A wrong value equal to the real count is pushed up once more by a random
                    // amount, which can still be zero.
                    if(min == overallRating.numOfAscent) {
                        min += random.nextInt(minDif);
                    }
                    if(max == overallRating.numOfAscent) {
                        max += random.nextInt(maxDif);
                    }
                    wrongAnswer1 = ""+min;
                    wrongAnswer2 = ""+max;
                    break;

                default:
                    break;
            }
            // The question string holds a #place marker that is replaced with the peak's title.
            question = question.replace("#place", place.title);

            List<String> answers = new ArrayList<>();
            answers.add(rightAnswer);
            answers.add(wrongAnswer1);
            answers.add(wrongAnswer2);
            // Shuffling puts the right answer on a random one of the three buttons.
            Collections.shuffle(answers);
            Collections.shuffle(answers);

            tv_question.setText(question);
            b_answer_1.setText(answers.get(0));
            b_answer_2.setText(answers.get(1));
            b_answer_3.setText(answers.get(2));

            ll_answers.setVisibility(View.VISIBLE);
            asyncImageView.setVisibility(View.VISIBLE);
            tv_good.setVisibility(View.VISIBLE);
            tv_bad.setVisibility(View.VISIBLE);

            // A local variable, separate from the image field; without a stored image the splash
            // drawable is shown and the author line is hidden.
            Image image = LovciVrcholu.getDatabaseHelper().getPlaceRandomImage(place);
            if(image != null) {
                asyncImageView.loadImage(getActivity(), place, image, false);
            }
            else {
                asyncImageView.setImage(getActivity(), R.drawable.splash_image);
                asyncImageView.hideAuthor();
            }
            // Answers are accepted again only after every button shows its new text.
            answerBlocked = false;
        }

        private void loadPhotoQuestion(Place place) {
            // Photo questions use the same six types with other groupings: name 2 in 6, height 1
            // in 6, mountains 2 in 6 and ascents 1 in 6.
            QUESTION_TYPE randomQuestion = QUESTION_TYPE.values()[random.nextInt(QUESTION_TYPE.values().length)];
            switch (randomQuestion) {

                case PEAK_COUNTRY:
                case PEAK_NAME:
                    question = getString(R.string.quiz_photo_question_name);
                    rightAnswer = place.title;
                    // Names of two other random peaks from the same country serve as the wrong
                    // answers.
                    wrongAnswer1 = LovciVrcholu.getDatabaseHelper().getRandomPlaceName(country);
                    wrongAnswer2 = LovciVrcholu.getDatabaseHelper().getRandomPlaceName(country);
                    break;

                case PEAK_HEIGHT:
                    question = getString(R.string.quiz_photo_question_height);
                    rightAnswer = ""+place.height;
                    wrongAnswer1 = ""+(place.height - random.nextInt(250));
                    wrongAnswer2 = ""+(place.height + random.nextInt(250));
                    break;

                case PEAK_LOCALITY:
                case PEAK_MOUNTAINS:
                    question = getString(R.string.quiz_photo_question_mountains_name);
                    rightAnswer = mountains.title;
                    wrongAnswer1 = LovciVrcholu.getDatabaseHelper().getRandomMountainsName(country);
                    wrongAnswer2 = LovciVrcholu.getDatabaseHelper().getRandomMountainsName(country);
                    break;

                case PEAK_ASCENDS:
                    question = getString(R.string.quiz_photo_question_number_ascends);
                    rightAnswer = ""+overallRating.numOfAscent;
                    // Same spread rules as in loadTextQuestion, except that a min equal to the
                    // real count is raised using maxDif.
                    double maxNum = overallRating.numOfAscent == 0 ? random.nextInt(15) : overallRating.numOfAscent;
                    int maxDif = (int)(1.5*maxNum);
                    int minDif = (int)(maxNum - 0.5*maxNum);
                    if(minDif <= 0) {
                        minDif = 1;
                    }
                    if(maxDif <= 0) {
                        maxDif = 1;
                    }
                    long min = overallRating.numOfAscent != 0 ? (overallRating.numOfAscent - random.nextInt(minDif)) : random.nextInt(minDif);
                    long max = overallRating.numOfAscent + random.nextInt(maxDif);

                    if(min < 0) {
                        min *= -1;
                    }
                    if(max < 0) {
                        max *= -1;
                    }
                    if(min == overallRating.numOfAscent) {
                        min += random.nextInt(maxDif);
                    }
                    if(max == overallRating.numOfAscent) {
                        max += random.nextInt(maxDif);
                    }
                    wrongAnswer1 = ""+min;
                    wrongAnswer2 = ""+max;
                    break;

                default:
                    break;
            }

            List<String> answers = new ArrayList<>();
            answers.add(rightAnswer);
            answers.add(wrongAnswer1);
            answers.add(wrongAnswer2);
            Collections.shuffle(answers);
            Collections.shuffle(answers);

            tv_question.setText(question);
            b_answer_1.setText(answers.get(0));
            b_answer_2.setText(answers.get(1));
            b_answer_3.setText(answers.get(2));

            ll_answers.setVisibility(View.VISIBLE);
            asyncImageView.setVisibility(View.VISIBLE);
            tv_good.setVisibility(View.VISIBLE);
            tv_bad.setVisibility(View.VISIBLE);

            // Unlike the text loader, this writes to the image field, and it leaves the current
            // picture in place when no image is found.
            image = LovciVrcholu.getDatabaseHelper().getPlaceRandomImage(place);
            if(image != null) {
                asyncImageView.loadImage(getActivity(), place, image, false);
            }
            else {
                asyncImageView.hideAuthor();
            }
            answerBlocked = false;
        }
    };


    /**
     * Scales the counter to three times its size over 500 ms, sets the new text when that ends,
     * then scales it back over another 500 ms. With positive true (passed for the bad counter) the
     * pivot is the right edge, otherwise the left edge; it is the top edge in both cases.
     * setFillAfter keeps each end scale, so the counter stays at full size between the two halves.
     */
    public static void animateCounter(final TextView tv_counter, final String newText, final boolean positive) {
        final Animation anim = new ScaleAnimation(1f, 3f, 1f, 3f, Animation.RELATIVE_TO_SELF, positive ? 1.f : 0.f, Animation.RELATIVE_TO_SELF, 0.f);
        anim.setFillAfter(true);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                tv_counter.setText(newText);
                Animation animBack = new ScaleAnimation(3.f, 1.f, 3.f, 1.f, Animation.RELATIVE_TO_SELF, positive ? 1.f : 0.f, Animation.RELATIVE_TO_SELF, 0.f);
                animBack.setFillAfter(true);
                animBack.setDuration(500);
                tv_counter.startAnimation(animBack);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        tv_counter.startAnimation(anim);
    }

    private void loadResults() {
        if(quiz == null) {
            // A new score starts at 0 good and 0 bad for the logged user, with type "basic" and
            // today's date in dd.MM.yyyy form.
            quiz = new Quiz(LovciVrcholu.getDatabaseHelper().getLoggedUser().id, "basic", 0, 0, Tools.formatDate(new Date().getTime(), "dd.MM.yyyy"));
        }
        else if(quiz.userID != LovciVrcholu.getDatabaseHelper().getLoggedUser().id || quiz.date.compareTo(Tools.formatDate(new Date().getTime(), "dd.MM.yyyy")) != 0) {
            // The old score is sent before it is replaced, using an object built with new
            // Quiz(quiz) rather than the field itself.
            sendResultToServer(new Quiz(quiz));
            quiz = new Quiz(LovciVrcholu.getDatabaseHelper().getLoggedUser().id, "basic", 0, 0, Tools.formatDate(new Date().getTime(), "dd.MM.yyyy"));
        }
        // The counters are refreshed on every resume, whether the score was kept or restarted.
        tv_good.setText(""+quiz.good);
        tv_bad.setText(""+quiz.bad);
    }

    private void sendResultToServer(Quiz quiz) {
        // Sends whichever Quiz object is passed in; onPause passes the field, while loadResults
        // passes one built from it.
        QuizUpdater.sendQuiz(getActivity(), new TaskListener() {
            @Override
            public void taskMessage(Runnable task, String message) {

            }
            @Override
            public void threadComplete(Runnable runner, int app_task, int status_code, String status_line, String message, Object objData) {
                // Runs whatever the status code is. The next onResume then finds quiz null and
                // starts again from 0 good and 0 bad for the logged user and today. A reply that
                // comes after onResume leaves the quiz on the screen alone.
                if(!isResumed()) QuizFragment.this.quiz = null;
            }
        }, quiz);
    }
}
