/*
 * Shows a dialog with no title where the user picks a star rating, and a label names the current
 * level. The listener is registered before the starting rating is set, so any change that call
 * makes also updates the label. OK passes the rating to the callback as a whole number and then
 * closes the dialog, while Cancel only closes it.
 */
package co.kr.lanrivel.toeic;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingBarDialog extends Dialog implements RatingBar.OnRatingBarChangeListener
{
    Context     context;
    TextView    mRateText;
    RatingBar   mRatingBar;
    Button      mOK;
    Button      mCancel;

    public RatingBarDialog (Context context, int rating, final RunnableT<Integer> func) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ratingbar);

        mRateText = (TextView)  findViewById(R.id.ratingtext);
        mRatingBar = (RatingBar) findViewById(R.id.ratingbar);
        mRatingBar.setOnRatingBarChangeListener(this);

        mRatingBar.setRating(rating);

        mOK = (Button) findViewById(R.id.ok);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast truncates, so 4.5 stars gives 4. The callback runs before the dialog is
                // dismissed.
                func.run((int)mRatingBar.getRating());

                RatingBarDialog.this.dismiss();
            }
        });

        mCancel = (Button) findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               RatingBarDialog.this.dismiss();
            }
        });

    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        // Entry i holds the label for i+1 stars.
        String[] ratingText = { "Worst!", "Bad", "Normal", "Good", "Excellent!"};

        // A rating of 3.5 truncates to 3 and shows "Normal". Below one shows "Worst!".
        mRateText.setText(ratingText[Math.max((int)rating-1, 0)]);
    }
}
