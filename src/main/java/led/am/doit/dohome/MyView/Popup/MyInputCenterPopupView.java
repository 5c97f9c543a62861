/*
 * Shows a centred XPopup dialog with a title, one prefilled text field with a hint, and cancel and
 * confirm buttons. The constructor stores the strings and onCreate fills the views from them.
 * Confirm closes the dialog and then hands the trimmed text to the listener from
 * setInputConfirmListener; without a listener it only closes.
 */
package led.am.doit.dohome.MyView.Popup;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import led.am.doit.dohome.R;

/**
 * A centred dialog with a title and one text field; confirm hands the text to the listener.
 */
public class MyInputCenterPopupView extends CenterPopupView {
    private final String title;
    private final String text;
    private final String hint;
    /**
     * Optional; stays null unless setInputConfirmListener is called, and confirm checks for that.
     */
    private OnInputConfirmListener listener;

    public MyInputCenterPopupView(Context context, String title, String text, String hint) {
        super(context);
        this.title = title;
        this.text = text;
        this.hint = hint;
    }

    public void setInputConfirmListener(OnInputConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.my_xpopup_input;
    }

    @Override
    protected void onCreate() {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        final EditText input = findViewById(R.id.et_input);
        input.setText(text);
        input.setHint(hint);
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        // The dialog is dismissed before the listener runs. Trimming means a field holding only
        // spaces is reported as an empty string.
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onConfirm(input.getText().toString().trim());
        });
    }
}
