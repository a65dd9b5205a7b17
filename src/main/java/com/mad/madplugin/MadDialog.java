package com.mad.madplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 유니티에서 팝업을 생성하기 위하여 사용하는 클래스.
 */
public class MadDialog extends DialogFragment
{
    private static final String TAG="MadDialog";

    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";
    private static final String BTN_1_TITLE = "BTN1";
    private static final String BTN_2_TITLE = "BTN2";

    private Delegate _delegate;


    /**
     * 팝업의 생성은 이 사용하는것이 좋다.
     * @param title
     * @param message
     * @param button1Title
     * @param button2Title 취소 버튼이 필요하지 않은 경우 null 전달
     * @param delegate obj 를 실행시킬 콜백
     * @return
     */
    public static MadDialog create(String title, String message, String button1Title, String button2Title, Delegate delegate)
    {
        MadDialog f = new MadDialog();

        // The four arguments live in the fragment arguments so title, message and button labels
        // are still there if the system recreates the fragment; a null label is stored as null.
        Bundle arg = new Bundle(4);
        arg.putString(TITLE, title);
        arg.putString(MESSAGE, message);
        arg.putString(BTN_1_TITLE, button1Title);
        arg.putString(BTN_2_TITLE, button2Title);
        f.setArguments(arg);

        // The delegate is held only in this field, not in the arguments; the instance is retained
        // (see onCreate) so the field is still there when the system recreates the activity.
        f._delegate = delegate;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView()
    {
        // The retained dialog is only hidden here; its dismiss message would remove the fragment.
        if(getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString(TITLE));
        builder.setMessage(getArguments().getString(MESSAGE));

        // The result passed back is the button's own label, so the receiver tells the buttons
        // apart by text; two equal labels cannot be told apart.
        builder.setPositiveButton(getArguments().getString(BTN_1_TITLE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _delegate.dialogDidFinishWithResult(MadDialog.this, getArguments().getString(BTN_1_TITLE));
            }
        });

        // With a null label the builder shows no negative button, which is how a single-button
        // popup is made.
        builder.setNegativeButton(getArguments().getString(BTN_2_TITLE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                _delegate.dialogDidFinishWithResult(MadDialog.this, getArguments().getString(BTN_2_TITLE));
            }
        });


        return builder.create();
    }

    public interface Delegate
    {
        void dialogDidFinishWithResult(MadDialog dialog, String result);
    }
}
