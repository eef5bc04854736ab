package co.fenlafen.android.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

import co.fenlafen.android.R;
import co.fenlafen.android.util.AfterTextChangedWatcher;

/**
 * A phone number field (child R.id.intl_phone_edit__phone) that reads numbers of a country: a number without
 * "+" is taken as one of that country. Validity comes from libphonenumber.
 */
public class PhoneNumberView extends LinearLayout {

    public interface OnValidityChange {
        void done(View view, boolean isValid);
    }

    private static final PhoneNumberUtil PHONE_UTIL = PhoneNumberUtil.getInstance();

    private final EditText phoneEdit;
    /** ISO country code, e.g. "FR" */
    private String country = Locale.getDefault().getCountry();
    private OnValidityChange validityListener;

    public PhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.phone_number_view, this);
        phoneEdit = findViewById(R.id.intl_phone_edit__phone);
        phoneEdit.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                notifyValidity();
            }
        });
        showExample();
    }

    private void notifyValidity() {
        if (validityListener != null) {
            validityListener.done(this, isValid());
        }
    }

    /** The country's example mobile number as the hint */
    private void showExample() {
        Phonenumber.PhoneNumber example = PHONE_UTIL.getExampleNumberForType(country, PhoneNumberUtil.PhoneNumberType.MOBILE);
        phoneEdit.setHint(example == null ? null : PHONE_UTIL.format(example, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
    }

    public void setCountry(String country) {
        this.country = country;
        showExample();
        notifyValidity();
    }

    public boolean isValid() {
        try {
            return PHONE_UTIL.isValidNumber(PHONE_UTIL.parse(phoneEdit.getText().toString(), country));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** Shows the number; an international one also sets the country. Blank keeps the field as it is. */
    public void setNumber(String number) {
        if (StringUtils.isBlank(number)) {
            return;
        }
        try {
            String region = PHONE_UTIL.getRegionCodeForNumber(PHONE_UTIL.parse(number, country));
            if (region != null && !PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region)) {
                country = region;
                showExample();
            }
        } catch (NumberParseException e) {
            // shown as it is
        }
        phoneEdit.setText(number);
    }

    public void setOnValidityChange(OnValidityChange listener) {
        validityListener = listener;
    }
}
