/*
 * Full-screen keypad for typing an amount in hundredths, displayed with two decimals. Each key's
 * view id is overwritten with a key code, and onClick dispatches on that code to shift a digit in,
 * append two zeros, clear or accept. Callers should call prepare before showing to zero both the
 * value and the cancelled flag, then read getImportValue once wasCancelled returns false.
 */
package es.valridor.taximeter.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import es.valridor.taximeter.R;

import java.util.Locale;

public class KeypadDialog extends CancelableDialog implements View.OnClickListener{

	/**
	 * Amount in hundredths; for example, 1234 displays as 12.34.
	 */
	private double importValue;
	private EditText importEditText;

	public KeypadDialog(Context context) {
		super(context, 0);
		importValue = 0;
		importEditText = null;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_keypad);

		Window window = getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		setupUI();
	}

	private void setupUI(){

		importEditText = (EditText) findViewById(R.id.text_import_view);

		DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// Redrawing on every show makes a value reset by prepare visible.
				writeValue();
			}
		};
		setOnShowListener(showListener);

		addClickListener(R.id.button0, 0);
		addClickListener(R.id.button1, 1);
		addClickListener(R.id.button2, 2);
		addClickListener(R.id.button3, 3);
		addClickListener(R.id.button4, 4);
		addClickListener(R.id.button5, 5);
		addClickListener(R.id.button6, 6);
		addClickListener(R.id.button7, 7);
		addClickListener(R.id.button8, 8);
		addClickListener(R.id.button9, 9);
		// The 00 key multiplies by 100, so 12 becomes 1200, shown as 12.00.
		addClickListener(R.id.button00, 100);
		addClickListener(R.id.buttonClear, -1);
		// Codes -1 and -100 stay clear of the digit codes 0 to 9 and the 00 code 100.
		addClickListener(R.id.buttonOK, -100);
	}

	private String writeValue() {
		String s = String.format(Locale.US,"%.2f", importValue/100);
		importEditText.setText(s);
		return s;
	}

	// The button's view id is replaced by its key code, read back in onClick
	private void addClickListener(int button, int id){
		Button b = (Button) findViewById(button);
		b.setId(id);
		b.setOnClickListener(this);
	}

	public double getImportValue() {
		return importValue;
	}

	@Override
	public void prepare() {
		super.prepare();
		importValue = 0;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id==-100) {
			clickAccept();
		} else if (id==100) {
			importValue *= 100;
		} else if (id==-1) {
			importValue = 0;
		} else {
			// A digit shifts the value one place left, so 12 followed by 3 gives 123, shown as
			// 1.23.
			importValue *= 10;
			importValue += id;
		}
		// This also runs after accept, redrawing the final value as the dialog dismisses.
		writeValue();
	}
}
