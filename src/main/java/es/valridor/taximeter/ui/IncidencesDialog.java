/*
 * Shows three buttons for accident, traffic and works incidences. Each button sends a report for
 * the last stored location through the shared IncidencesRestTask and then cancels the dialog. The
 * owner must push positions through refreshLocation, and outcomes reach whatever listener is set
 * on that task. Because each path ends in cancel, CancelableDialog-style acceptance tracking does
 * not apply here.
 */
package es.valridor.taximeter.ui;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import es.valridor.taximeter.R;
import es.valridor.taximeter.rest.IncidencesRestTask;

public class IncidencesDialog extends Dialog {

    private Location lastLocation;
    private IncidencesRestTask incidencesRestTask;

    public IncidencesDialog(Context context,
                                  IncidencesRestTask incidencesRT) {
        super(context, R.style.style_dialog);
        lastLocation = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warnings);
        setupUI();
        // This is set after setupUI, but the click handlers read it only when pressed, so it is in
        // place by then.
        incidencesRestTask = incidencesRT;
    }

    private void setupUI() {
        Button accidentsButton = (Button) findViewById(R.id.warnings_dialog_accident);
        Button trafficButton = (Button) findViewById(R.id.warnings_dialog_traffic);
        Button worksButton = (Button) findViewById(R.id.warnings_dialog_works);

        accidentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callReportWarning(IncidencesRestTask.ACCIDENT);

                cancel();
            }
        });

        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callReportWarning(IncidencesRestTask.TRAFFIC);

                cancel();
            }
        });

        worksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callReportWarning(IncidencesRestTask.WORK);

                cancel();
            }
        });
    }

    private void callReportWarning(String type) {

        // Without a stored location the press just closes the dialog, sending nothing and giving
        // no feedback.
        if (lastLocation != null) {
            incidencesRestTask.report(lastLocation, type);
        }
    }

    public void refreshLocation(Location location) {
        // Null is accepted and clears the stored location, which disables reporting until a new
        // position arrives.
        lastLocation = location;
    }
}
