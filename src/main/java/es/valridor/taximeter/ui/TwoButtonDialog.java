/*
 * Confirmation dialog whose title and message come from resource ids, with an OK button, a cancel
 * button and a countdown that accepts by itself. OK and timeout both go through clickAccept, so
 * wasCancelled then reads false; the cancel button goes through clickCancel and leaves it true.
 * The countdown starts on every onStart and is cancelled on onStop, so a hidden dialog stops
 * counting.
 */
package es.valridor.taximeter.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import es.valridor.taximeter.R;

public class TwoButtonDialog extends CancelableDialog {

    private TextView titleTv;
    private TextView messageTv;
    private CountDownTimer countdown;

    public TwoButtonDialog(Context context, int title, int message, int type) {
        super(context, type);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_with_cancel);
        setupUI(title, message);
    }

    private void setupUI(int title, int message) {
        titleTv = (TextView) findViewById(R.id.popup_title);
        messageTv = (TextView) findViewById(R.id.popup_message);

        titleTv.setText(title);
        messageTv.setText(message);
        
        final Button okbtn = (Button) findViewById(R.id.popup_ok_btn);
        final Button kobtn = (Button) findViewById(R.id.popup_ko_btn);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAccept();
            }
        });

        kobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCancel();
            }
        });

        // Accepts automatically once the countdown runs out
        countdown = new CountDownTimer(6001, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished / 1000 truncates, so 4999 ms left shows as 4.
                okbtn.setText(getContext().getString(R.string.ok) + "  ( " + Long.toString(millisUntilFinished / 1000) + " )");
            }

            @Override
            public void onFinish() {
                okbtn.setText(getContext().getString(R.string.ok) + "  ( 0 )");
                clickAccept();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        countdown.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here keeps a dialog that has already closed from accepting on its own later.
        countdown.cancel();
    }
}
