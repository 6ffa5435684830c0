/*
 * Reusable text-entry page for choosing a start point, end point, bus line or bus station.
 * configure must run before onEnter, because onEnter switches on pointType, which throws
 * NullPointerException when null, and fills the field from initialText. Entering dismisses the
 * activity's map overlays, and both ways out restore them and go back: the cancel button and a
 * submission. Submissions come from the keyboard's editor action or the submit button, and both
 * pass through submitInput, which hands the text to the configured listener.
 */
package app.quanera;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.map.home.MapHomeActivity;

public class PointInputFragment extends BaseFragment {
    private EditText inputField;
    private InputListener resultListener;
    /**
     * When this is null or empty, blank input is not blocked and an empty string reaches the
     * listener.
     */
    private String emptyMessage;
    private String initialText;
    private PointType pointType;

    public PointInputFragment(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = this.inflater.inflate(R.layout.page_input, container, false);
        initViews();
        bindListeners();
        return view;
    }

    @Override
    protected void initViews() {
        inputField = (EditText) view.findViewById(R.id.point_input);
    }

    @Override
    protected void bindListeners() {
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitInput();
                // Returning false leaves the action unconsumed, so the framework's default
                // handling for it still runs after the submission.
                return false;
            }
        });
    }

    @Override
    public void onEnter() {
        super.onEnter();
        inputField.setText(initialText);
        switch (pointType) {
            case STARTPOINT:
                inputField.setHint(R.string.page_input_hint_start);
                backButton.setText(R.string.page_input_cancel_start);
                break;
            case ENDPOINT:
                inputField.setHint(R.string.page_input_hint_end);
                backButton.setText(R.string.page_input_cancel_end);
                break;
            case BUSLINE:
                inputField.setHint(R.string.page_input_hint_busline);
                backButton.setText(R.string.page_input_cancel_busline);
                break;
            case BUSSTATION:
                inputField.setHint(R.string.page_input_hint_bus_station);
                backButton.setText(R.string.page_input_cancel_bus_station);
                break;
        }
        // Listeners are set again on every entry, replacing those from the previous one.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
                activity.restoreOverlays();
            }
        });
        secondButton.setText(R.string.submit);
        secondButton.setVisibility(View.VISIBLE);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInput();
            }
        });
        inputField.requestFocus();
        activity.dismissOverlays();
    }

    private void submitInput() {
        // A toast blocks submission only when the field is empty and an emptyMessage was given.
        // For example, empty text with a null message is still submitted.
        if (TextUtils.isEmpty(inputField.getText().toString()) && !TextUtils.isEmpty(emptyMessage)) {
            Toast.makeText(context, emptyMessage, Toast.LENGTH_LONG).show();
        } else {
            // The listener runs before overlays are restored and the page is left.
            resultListener.onInputSubmitted(inputField.getText().toString());
            activity.restoreOverlays();
            goBack();
        }
    }

    /**
     * Only stores the values; they take effect at the next onEnter and submission.
     */
    public void configure(PointType type, String initialText, String emptyMessage, InputListener resultListener) {
        this.initialText = initialText;
        this.resultListener = resultListener;
        this.emptyMessage = emptyMessage;
        this.pointType = type;
    }

    public enum PointType {
        STARTPOINT, ENDPOINT, BUSLINE, BUSSTATION
	 }

	public interface InputListener {
		void onInputSubmitted(String text);
	}
}
