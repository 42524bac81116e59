/*
 * Shows one quiz question as a row with a title, two labelled answer buttons and a separator
 * image, and styles the buttons from stored answers. The constructors inflate the row and cache
 * its views and caption strings, and setupWithQuestion then fills and styles it. On the current
 * user's own profile it highlights their choice. When editable, a tap writes 0 or 1 into the
 * answers JSON and redraws the row. On another user's profile it compares both users'
 * "quizAnswers" values and marks a match or mismatch, with captions saying whose answer is which.
 */
package com.rallatix.datefordate.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.model.QuizItem;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.SetFont;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizItemLayout extends LinearLayout {

    private static final String TAG = LogUtils.makeLogTag(QuizItemLayout.class);
    /**
     * These hold the question, answers object and profile user from the latest setupWithQuestion
     * call; the click handlers write into mMyAnswers, so a tap lands in whichever object was
     * passed last.
     */
    private QuizItem mQuestion;
    private JSONObject mMyAnswers;
    private ParseObject mProvidedUser;
    /**
     * Left button is answer value 0 and right button is value 1; each button's background drawable
     * and caption carry the answer state.
     */
    CustomTextToggleButton answer1ImageView;
    TextView answer1Label;
    CustomTextToggleButton answer2ImageView;
    TextView answer2Label;
    private ImageView matchSeparatorImageView;
    TextView questionLabel;
    /**
     * Caption strings are resolved once from resources at inflation, so setupWithQuestion does no
     * resource lookups.
     */
    private String yourAnswerTxt;
    private String herAnswerTxt;
    private String hisAnswerTxt;
    private String bothAnswerTxt;
    private LinearLayout leftAreaLinearLayout;
    private LinearLayout rightAreaLinearLayout;

    public QuizItemLayout(Context context) {
        super(context);
        init();
    }

    public QuizItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflateMe();
    }


    private void inflateMe() {
        // Inflating with this view as root attaches the layout's children directly to this
        // LinearLayout, which is why the findViewById calls below find them; they must come after
        // this line.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.quizitem, this);
        questionLabel = (TextView) findViewById(R.id.title);
        SetFont.forView(questionLabel, SetFont.CustomFont.SANS_REGULAR);

        answer1Label = (TextView) findViewById(R.id.left_title);
        SetFont.forView(answer1Label, SetFont.CustomFont.SANS_REGULAR);
        answer2Label = (TextView) findViewById(R.id.right_title);
        SetFont.forView(answer2Label, SetFont.CustomFont.SANS_REGULAR);

        answer1ImageView = (CustomTextToggleButton) findViewById(R.id.left_tb);
        answer2ImageView = (CustomTextToggleButton) findViewById(R.id.right_tb);

        matchSeparatorImageView = (ImageView) findViewById(R.id.quiz_separator_iv);
        rightAreaLinearLayout = (LinearLayout) findViewById(R.id.quiz_right_ll);
        leftAreaLinearLayout = (LinearLayout) findViewById(R.id.quiz_left_ll);
        hisAnswerTxt = getResources().getString(R.string.quiz_his_answer);
        herAnswerTxt = getResources().getString(R.string.quiz_her_answer);
        yourAnswerTxt = getResources().getString(
                R.string.quiz_your_answer);
        bothAnswerTxt = getResources().getString(R.string.quiz_both_answer);

    }

    /**
     * Rebuilds the row from scratch on every call. Both buttons go back to the empty background
     * and no caption, and the separator back to the "or" image, before any answer styling, so
     * calling it again leaves no stale highlight or caption. Answers are ints under
     * question.jsonKey: 0 is left, 1 is right, and an absent key reads as -1. When question is
     * non-null, providedUser and the current user must both be non-null.
     */
    public void setupWithQuestion(final QuizItem question, final JSONObject myAnswers, final ParseObject providedUser, final boolean editable) {
        this.mQuestion = question;
        this.mProvidedUser = providedUser;

        // This is a reference comparison; in both cases mMyAnswers ends up as the passed object,
        // so answers added by the click handlers change the caller's own JSONObject.
        if (myAnswers != mMyAnswers) {
            this.mMyAnswers = myAnswers;
        }
        answer1ImageView.setBackgroundResource(R.drawable.quiz_empty);
        answer2ImageView.setBackgroundResource(R.drawable.quiz_empty);
        // The off, on and current captions are all set so the caption stays blank whichever on or
        // off text the button shows.
        answer1ImageView.setTextOff(" ");
        answer1ImageView.setTextOn(" ");
        answer1ImageView.setText(" ");
        answer2ImageView.setTextOff(" ");
        answer2ImageView.setTextOn(" ");
        answer2ImageView.setText(" ");
        matchSeparatorImageView.setImageResource(R.drawable.vertical_or);

        // With a null question only the reset runs, and the three labels keep their previous text.
        if (question != null) {

            questionLabel.setText(question.title);

            answer1Label.setText(question.leftTitle);
            answer2Label.setText(question.rightTitle);

            // Equal object ids mean the row shows the current user's own answers; otherwise it
            // compares them with providedUser.
            if (ParseUser.getCurrentUser().getObjectId().equals(providedUser.getObjectId())) {
                // Its me

                if (editable) {
                    // Listeners are added only in this branch. A tap stores an answer and calls
                    // setupWithQuestion again, which resets and restyles the row from the updated
                    // answers.
                    answer1ImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // This overwrites any earlier answer under the same key, so
                                // switching from right to left replaces 1 with 0. A JSONException
                                // is logged and the row is not redrawn.
                                mMyAnswers.put(question.jsonKey, 0);
                                setupWithQuestion(question, mMyAnswers, providedUser, editable);
                            } catch (JSONException e) {
                                LogUtils.LOGE(TAG, "", e);
                            }
                        }
                    });
                    answer2ImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                mMyAnswers.put(question.jsonKey, 1);
                                setupWithQuestion(question, myAnswers, providedUser, editable);

                            } catch (JSONException e) {
                                LogUtils.LOGE(TAG, "", e);
                            }

                        }
                    });

                }
                // The own view reads from the passed answers object, not from the user's saved
                // "quizAnswers", so taps show at once. A missing key yields -1, which highlights
                // neither button.
                int myAnswer = mMyAnswers.optInt(question.jsonKey, -1);

                if (myAnswer == 0)
                    answer1ImageView.setBackgroundResource(R.drawable.quiz_selected);
                if (myAnswer == 1)
                    answer2ImageView.setBackgroundResource(R.drawable.quiz_selected);
                // Own view keeps the blank captions and the "or" image of the reset above.

            } else {

                // The comparison view ignores myAnswers and reads both users' saved "quizAnswers"
                // objects; a missing key becomes -1.
                int myAnswer = ParseUser.getCurrentUser().getJSONObject("quizAnswers").optInt(question.jsonKey, -1);
                int theirAnswer = providedUser.getJSONObject("quizAnswers").optInt(question.jsonKey, -1);

                // Only the exact string "Female" picks the "her" caption; any other value,
                // including null, picks "his". Only the caption depends on it, since the other
                // user's button gets quiz_her either way.
                String gender = providedUser.getString("gender");
                boolean isFemale;
                if ("Female".equals(gender))
                    isFemale = true;
                else
                    isFemale = false;

                // Equal values count as a match, including -1 on both sides when neither user
                // answered; then the match image shows but no button is styled.
                if (myAnswer == theirAnswer) {

                    matchSeparatorImageView.setImageResource(R.drawable.quiz_match);
                    if (myAnswer == 0) {
                        answer1ImageView.setBackgroundResource(R.drawable.quiz_both);

                        answer1ImageView.setTextOff(bothAnswerTxt);
                        answer1ImageView.setTextOn(bothAnswerTxt);
                        answer1ImageView.setText(bothAnswerTxt);
                        answer2ImageView.setTextOff(" ");
                        answer2ImageView.setTextOn(" ");
                        answer2ImageView.setText(" ");

                    }
                    if (myAnswer == 1) {
                        answer2ImageView.setBackgroundResource(R.drawable.quiz_both);
                        answer2ImageView.setText(bothAnswerTxt);
                        answer2ImageView.setTextOff(bothAnswerTxt);
                        answer2ImageView.setTextOn(bothAnswerTxt);
                        answer1ImageView.setTextOff(" ");
                        answer1ImageView.setTextOn(" ");
                        answer1ImageView.setText(" ");

                    }

                } else {

                    // Only the 0/1 and 1/0 pairs style buttons. For example, myAnswer 0 with
                    // theirAnswer -1 shows the no-match image and leaves both buttons blank.
                    matchSeparatorImageView.setImageResource(R.drawable.quiz_nomatch);

                    // The current user's choice gets quiz_you and the "your answer" caption; the
                    // other button gets quiz_her and the gender-chosen caption.
                    if (myAnswer == 0 && theirAnswer == 1) {
                        answer1ImageView.setBackgroundResource(R.drawable.quiz_you);
                        answer1ImageView.setTextOff(yourAnswerTxt);
                        answer1ImageView.setTextOn(yourAnswerTxt);
                        answer1ImageView.setText(yourAnswerTxt);

                        answer2ImageView.setBackgroundResource(R.drawable.quiz_her);

                        if (isFemale) {
                            answer2ImageView.setTextOff(herAnswerTxt);
                            answer2ImageView.setTextOn(herAnswerTxt);
                            answer2ImageView.setText(herAnswerTxt);
                        } else {
                            answer2ImageView.setTextOff(hisAnswerTxt);
                            answer2ImageView.setTextOn(hisAnswerTxt);
                            answer2ImageView.setText(hisAnswerTxt);
                        }
                    }

                    // This mirrors the case above with the sides swapped.
                    if (myAnswer == 1 && theirAnswer == 0) {
                        answer2ImageView.setBackgroundResource(R.drawable.quiz_you);

                        answer2ImageView.setTextOff(yourAnswerTxt);
                        answer2ImageView.setTextOn(yourAnswerTxt);
                        answer2ImageView.setText(yourAnswerTxt);

                        answer1ImageView.setBackgroundResource(R.drawable.quiz_her);

                        if (isFemale) {
                            answer1ImageView.setTextOff(herAnswerTxt);
                            answer1ImageView.setTextOn(herAnswerTxt);
                            answer1ImageView.setText(herAnswerTxt);
                        }

                        else {
                            answer1ImageView.setTextOff(hisAnswerTxt);
                            answer1ImageView.setTextOn(hisAnswerTxt);
                            answer1ImageView.setText(hisAnswerTxt);
                        }
                    }
                }
            }
        }
    }


}
