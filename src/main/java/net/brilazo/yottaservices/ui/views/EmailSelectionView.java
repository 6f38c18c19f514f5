package net.brilazo.yottaservices.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.Email;

/**
 * Picks e-mail recipients as tokens from the users the adapter offers. When external e-mails are
 * allowed, a typed address that is not in the list becomes a token of its own.
 */
public class EmailSelectionView extends TokenCompleteTextView<Email> {

    private boolean allowExternalEmails;

    public EmailSelectionView(Context context) {
        super(context);
    }

    public EmailSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAllowExternalEmails(boolean allowExternalEmails) {
        this.allowExternalEmails = allowExternalEmails;
    }

    @Override
    protected View getViewForObject(Email email) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(email.email);
        return view;
    }

    /**
     * The token for typed text that matches no listed user: an external address when those are
     * allowed and the text is an e-mail address, otherwise none.
     */
    @Override
    protected Email defaultObject(String completionText) {
        String text = completionText.trim();
        if (allowExternalEmails && Patterns.EMAIL_ADDRESS.matcher(text).matches())
            return new Email(text, text);
        return null;
    }
}
