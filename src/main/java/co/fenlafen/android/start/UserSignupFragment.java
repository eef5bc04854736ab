/*
 * Collects signup details and saves them through the user service: always a country, and,
 * depending on operation flags, also city, phone, profile photo, birth date, gender and acceptance
 * of the terms. The flags are read once per instance and decide which rows are shown, which checks
 * validateData applies and which values the Next click sends. Text, date, checkbox and radio
 * changes funnel into refreshNextState, which enables Next from a quiet validation; the click
 * reruns it noisily to show errors, then accepts the agreement and saves. Geo-IP data and stored
 * user data both prefill the form through setCountryCity. When signup is not needed, onCreate
 * saves defaults and completes without showing the form.
 */
package co.fenlafen.android.start;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.fenlafen.android.R;
import co.fenlafen.android.attachments.AttachmentsHandler;
import co.fenlafen.android.model.Attachments;
import co.fenlafen.android.model.GeoIPInfo;
import co.fenlafen.android.model.Op;
import co.fenlafen.android.model.UserData;
import co.fenlafen.android.model.UserProfile;
import co.fenlafen.android.service.BaseService;
import co.fenlafen.android.service.OpManager;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.service.UserService;
import co.fenlafen.android.ui.BaseActivity;
import co.fenlafen.android.ui.LazyDatePicker;
import co.fenlafen.android.ui.MoreMenuAttachmentSource;
import co.fenlafen.android.ui.PhoneNumberView;
import co.fenlafen.android.ui.Salute;
import co.fenlafen.android.util.AfterTextChangedWatcher;
import co.fenlafen.android.util.AppUtil;
import co.fenlafen.android.util.DateUtil;
import co.fenlafen.android.util.LocationUtils;
import co.fenlafen.android.util.MiscStringUtils;
import co.fenlafen.android.util.ObjectUtil;
import co.fenlafen.android.util.SignupListener;
import co.fenlafen.android.util.Tools;
import co.fenlafen.android.util.ViewUtils;

import com.google.firebase.auth.FirebaseUser;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsCheckBox;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import timber.log.Timber;

public class UserSignupFragment extends Fragment {

    /**
     * Shared by the country, city and phone edits, so any edit re-evaluates whether Next can be
     * enabled.
     */
    protected final TextWatcher mTextChangeListener = new AfterTextChangedWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            refreshNextState();
        }
    };

    /**
     * Keeps the gender pair mutually exclusive: checking male unchecks female, and unchecking male
     * checks female again.
     */
    private final CompoundButton.OnCheckedChangeListener mMaleCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Tools.hideKeyboard(UserSignupFragment.this);
            // toggle the other button
            ViewUtils.toggleSilently(mFemaleRb, !isChecked, mFemaleCheckChangeListener);
            refreshNextState();
        }
    };

    /**
     * Mirror of the male listener, with the roles of the two buttons swapped.
     */
    private final CompoundButton.OnCheckedChangeListener mFemaleCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Tools.hideKeyboard(UserSignupFragment.this);
            // toggle the other button
            ViewUtils.toggleSilently(mMaleRb, !isChecked, mMaleCheckChangeListener);
            refreshNextState();
        }
    };

    /**
     * Host activity, cast in onAttach; it receives the screen title and the completion callback.
     */
    private SignupListener mListener;

    private EditText mCountryEdit;
    private EditText mCityEdit;
    private PhoneNumberView mPhoneNumberView;
    private EditText mPhoneNumberViewEt;
    private IconicsImageView mPhoneNumberValidityView;

    private RadioButton mFemaleRb;
    private RadioButton mMaleRb;
    private LazyDatePicker mBirthDate;
    private ImageView mPhotoImv;

    private IconicsCheckBox mTermsCB;
    private View mTermsContainer;
    private Button mNextBtn;

    /**
     * Parallel to mCountryNameAdapter: index i of country_codes and index i of country_names
     * describe the same country.
     */
    private ArrayAdapter<CharSequence> mCountryCodeAdapter;
    private ArrayAdapter<CharSequence> mCountryNameAdapter;

    /**
     * Code of the chosen country, or null when none is chosen or the code is not in country_codes;
     * validateData rejects an empty value whatever the flags.
     */
    private String mSelectedCountryCode;
    /**
     * Agreement time in epoch milliseconds, or null while the terms are not accepted; with
     * explicit terms, a null blocks Next.
     */
    private Long mAgreedAt;
    /**
     * Becomes true only after info was submitted, either as defaults in onCreate or by a
     * successful Next click.
     */
    private boolean mUserInfoUpdated;
    /**
     * Each flag is read from OpManager once, when the instance is built, so later changes to the
     * ops do not reach an existing fragment.
     */
    private final boolean needsDob = OpManager.isAllowed(Op.NEEDS_SIGNUP_DOB);
    private final boolean needsExplicitTos = OpManager.isAllowed(Op.NEEDS_EXPLICIT_TOS);
    private final boolean needsCity = OpManager.isAllowed(Op.NEEDS_SIGNUP_CITY);
    private final boolean needsPersonalInfo = OpManager.isAllowed(Op.NEEDS_SIGNUP_INFO);
    private final boolean needsSignupGender = OpManager.isAllowed(Op.NEEDS_SIGNUP_GENDER);

    /**
     * Filled lazily by getAttachmentsHandler and getLocalUserProfile, each locking on its own
     * reference.
     */
    private final AtomicReference<Object> attachmentsHandler = new AtomicReference<>();
    private final AtomicReference<Object> localUserProfile = new AtomicReference<>();


    public static UserSignupFragment newInstance() {
        return new UserSignupFragment();
    }


    private void refreshNextState() {
        // Called from listeners and refreshUserData; before onViewCreated binds the button there
        // is nothing to update.
        if (mNextBtn == null) {
            return;
        }

        mNextBtn.setEnabled(validateData(false));
    }

    /**
     * Shows a check in green or a warning in the warn colour next to the phone field; with no
     * context, for example once detached, it does nothing.
     */
    private void refreshPhoneNumberValidityState(boolean validNumber) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the row does not shift while the
        // number is typed or cleared.
        mPhoneNumberValidityView.setVisibility(
                StringUtils.isNotEmpty(mPhoneNumberViewEt.getText().toString()) ? View.VISIBLE : View.INVISIBLE);

        IconicsDrawable resultIcon =
                new IconicsDrawable(ctx, validNumber ? GoogleMaterial.Icon.gmd_check : GoogleMaterial.Icon.gmd_warning);
        mPhoneNumberValidityView.setIcon(resultIcon);
        mPhoneNumberValidityView.setColorFilter(
                ContextCompat.getColor(ctx, validNumber ? R.color.edge_green : R.color.edge_warn));
    }

    /**
     * Initial country and city
     */
    private void setCountryCity(@Nullable String countryCode, @Nullable String city) {

        // Only fills the country while none is chosen, so a user's pick is not overwritten. An
        // unknown code such as "ZZ" gives position -1: the selection stays null, yet the edit
        // shows the first country name because of Math.max.
        if (!StringUtils.isEmpty(countryCode) && TextUtils.isEmpty(mSelectedCountryCode)) {
            int pos = mCountryCodeAdapter.getPosition(countryCode);

            mSelectedCountryCode = pos < 0 ? null : countryCode;
            mCountryEdit.setText(mCountryNameAdapter.getItem(Math.max(pos, 0)));
            if (needsPersonalInfo) {
                LocationUtils.refreshPhoneCountry(mPhoneNumberView, mSelectedCountryCode);
            }
        }

        // The city is only filled when the edit is still empty, so typed text survives a later
        // prefill.
        if (!StringUtils.isEmpty(city) && TextUtils.isEmpty(mCityEdit.getText())) {
            mCityEdit.setText(city);
        }
    }

    /**
     * Used when the signup screen is skipped: records acceptance of the agreement at the current
     * time and saves the country and city found by geo-IP.
     */
    private void submitDefaultInfoToServer() {
        mAgreedAt = System.currentTimeMillis();
        try {
            Services.get().getUserService()
                    .acceptAgreement(null, mAgreedAt);
        } catch (BaseService.ValidationException e) {
            // An agreement failure is handed to AppUtil and does not stop the geo-IP lookup below.
            AppUtil.handle(e);
        }

        // Asynchronous; a null result sends nothing, and only country code and city are passed,
        // the other fields stay null.
        Services.get().getSystemService().getGeoIPInfo((GeoIPInfo info) -> {
            if (info == null) {
                return;
            }
            Services.get().getUserService().saveBasicInfo(
                    null,
                    info.getCountry_code(),
                    info.getCity(),
                    null, null, null, null);
        });
    }

    /**
     * With noisy set, a missing or too-recent birth date also shows a toast; quiet calls only
     * return the result.
     */
    private boolean validateAge(boolean noisy) {
        Date birthDate = mBirthDate.getDate();
        if (birthDate == null) {
            if (noisy) {
                Salute.warn(requireContext(), R.string.dob_missing, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        int minAge = Services.get().getRemoteConfig().minAge();
        // With a min age of 18, a birth date 17 years ago falls after now minus 18 years and is
        // rejected; one exactly 18 years ago is not after it and passes.
        if (new DateTime()
                .withMillis(birthDate.getTime())
                .isAfter(DateTime.now().minusYears(minAge))) {
            if (noisy) {
                Salute.warn(requireContext(),
                        getString(R.string.dob_too_young, minAge, getString(R.string.app_name)), Toast.LENGTH_SHORT)
                        .show();
            }
            return false;
        }

        return true;
    }

    /**
     * Quiet mode (noisy false) drives the Next button; noisy mode, used on click, also sets field
     * errors and shows toasts.
     */
    private boolean validateData(boolean noisy) {
        boolean valid = !TextUtils.isEmpty(mSelectedCountryCode);

        if (needsPersonalInfo) {
            String phoneNb = mPhoneNumberViewEt.getText().toString();
            if (StringUtils.trimToNull(phoneNb) == null) {
                valid = false;
                if (noisy) {
                    mPhoneNumberViewEt.setError(getString(R.string.error_field_required));
                }
            } else if (!Patterns.PHONE.matcher(phoneNb).matches()) {
                valid = false;
                if (noisy) {
                    mPhoneNumberViewEt.setError(getString(R.string.error_field_invalid));
                }
            }
            // The icon follows the phone view's own validity check, which is separate from the
            // Patterns.PHONE match above.
            refreshPhoneNumberValidityState(mPhoneNumberView.isValid());

            // a missing photo only blocks an explicit submit
            String thumbUrl = mPhotoImv.getTag() instanceof String ? (String) mPhotoImv.getTag() : null;
            if (StringUtils.trimToNull(thumbUrl) == null) {
                if (noisy) {
                    Salute.warn(getContext(), getString(R.string.msg_missing_profile_picture), Toast.LENGTH_LONG).show();
                    valid = false;
                }
            }
        }

        if (needsDob) {
            // Short-circuits: once something is already invalid, validateAge is not called, so its
            // toast is not shown in addition to earlier errors.
            valid = valid && validateAge(noisy);
        }

        if (needsSignupGender) {
            // Requires one of the two radio buttons; the listeners keep them from both being
            // checked.
            valid = valid && (mMaleRb.isChecked() || mFemaleRb.isChecked());
        }

        if (needsExplicitTos && mAgreedAt == null) {
            // The terms warning only appears when everything else passed, so a click shows at most
            // this one extra message.
            if (valid && noisy) {
                Salute.warn(getContext(), getString(R.string.agree_to_terms, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            }
            valid = false;
        }

        return valid;
    }

    /**
     * Creates the handler on first use under a lock, rechecking after locking so concurrent
     * callers share one instance.
     */
    @SuppressWarnings("unchecked")
    public AttachmentsHandler getAttachmentsHandler() {
        Object holder = attachmentsHandler.get();

        if (holder == null) {
            synchronized (attachmentsHandler) {
                holder = attachmentsHandler.get();
                if (holder == null) {
                    // The host activity must be a BaseActivity, or this cast fails.
                    holder = new AttachmentsHandler((BaseActivity) getActivity());
                    attachmentsHandler.set(holder);
                }
            }
        }

        return (AttachmentsHandler) (holder == attachmentsHandler ? null : holder);
    }

    public UserProfile getLocalUserProfile() {
        Object holder = localUserProfile.get();

        if (holder == null) {
            synchronized (localUserProfile) {
                holder = localUserProfile.get();
                if (holder == null) {
                    // The level-1 id is looked up on each call, so it follows the currently
                    // signed-in Firebase user and is null when signed out.
                    holder = new UserProfile() {
                        @Override
                        public String getLevel1Id() {
                            FirebaseUser myself = Services.get().getCurrentUser();
                            return myself != null ? myself.getUid() : null;
                        }
                    };
                    localUserProfile.set(holder);
                }
            }
        }

        return (UserProfile) (holder == localUserProfile ? null : holder);
    }

    public boolean isUserInfoUpdated() {
        return mUserInfoUpdated;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The getter creates the handler if none exists yet, so results are always forwarded.
        if (getAttachmentsHandler() != null) {
            getAttachmentsHandler().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement SignupListener; otherwise this cast throws ClassCastException.
        mListener = (SignupListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // signup screen not needed: submit default info and finish right away
        if (!OpManager.isAllowed(Op.NEEDS_SIGNUP)) {
            // mListener is already set here, since onAttach runs before onCreate; the return also
            // skips setting the screen title.
            submitDefaultInfoToServer();
            mUserInfoUpdated = true;
            mListener.onComplete();
            return;
        }

        // The title depends on whether the city step is shown.
        mListener.setScreenTitle(getString(needsCity ? R.string.setup1_title : R.string.lbl_confirm_your_information));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_signup_layout, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (getAttachmentsHandler() != null) {
            getAttachmentsHandler().onRequestPermissionsResult(requestCode);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCountryEdit = view.findViewById(R.id.signup_country_et);
        mCityEdit = view.findViewById(R.id.signup_city_et);
        mPhoneNumberView = view.findViewById(R.id.signup_phone_nb_et);
        // The plain edit text inside the phone view; its text is what gets validated and sent.
        mPhoneNumberViewEt = mPhoneNumberView.findViewById(R.id.intl_phone_edit__phone);
        mPhoneNumberValidityView = view.findViewById(R.id.signup_phone_valid);
        mBirthDate = view.findViewById(R.id.signup_birthdate_et);
        mPhotoImv = view.findViewById(R.id.signup_photo_img);
        mTermsContainer = view.findViewById(R.id.signup_terms_container);
        mTermsCB = view.findViewById(R.id.signup_terms_cb);
        mNextBtn = view.findViewById(R.id.signup_next_btn);

        // Rows for disabled steps are GONE, and validateData skips their checks through the same
        // flags.
        ViewUtils.setVisibility(needsCity ? View.VISIBLE : View.GONE,
                view.findViewById(R.id.signup_city_til));
        ViewUtils.setVisibility(needsPersonalInfo ? View.VISIBLE : View.GONE,
                view.findViewById(R.id.signup_phone_number_container),
                view.findViewById(R.id.signup_photo_lbl),
                mPhotoImv
        );
        ViewUtils.setVisibility(needsDob ? View.VISIBLE : View.GONE,
                view.findViewById(R.id.signup_dob_lbl),
                mBirthDate);
        ViewUtils.setVisibility(needsExplicitTos ? View.VISIBLE : View.GONE, mTermsContainer);
        ViewUtils.setVisibility(needsSignupGender ? View.VISIBLE : View.GONE,
                view.findViewById(R.id.signup_gender_container));

        mMaleRb = view.findViewById(R.id.signup_male_rb);
        mFemaleRb = view.findViewById(R.id.signup_female_rb);
        // Listeners are only wired when gender is required, so otherwise radio changes do not
        // refresh Next.
        if (needsSignupGender) {
            mMaleRb.setOnCheckedChangeListener(mMaleCheckChangeListener);
            mFemaleRb.setOnCheckedChangeListener(mFemaleCheckChangeListener);
        }

        if (needsDob) {
            // Read once when the view is created; validateAge reads the remote config again on
            // every check.
            int minAge = Services.get().getRemoteConfig().minAge();
            mBirthDate.setOnDateTimePickListener(datePicked -> {
                // Warns right when a date is picked; the check that blocks Next is in validateAge.
                if (datePicked.isAfter(DateTime.now().minusYears(minAge))) {
                    Salute.warn(requireContext(),
                            getString(R.string.dob_too_young, minAge, getString(R.string.app_name)), Toast.LENGTH_SHORT)
                            .show();
                }
            });
            mBirthDate.setOnDateChangeListener(next -> refreshNextState());
        }

        // Only the code adapter feeds mSelectedCountryCode; the name adapter supplies what is
        // shown.
        mCountryCodeAdapter = ArrayAdapter.createFromResource(
                getContext(), R.array.country_codes, android.R.layout.simple_spinner_item);

        mCountryNameAdapter = ArrayAdapter.createFromResource(
                getContext(), R.array.country_names, R.layout.simple_spinner_item_layout);

        // dress the spinner
        ViewUtils.setupEditTextWithDrawable(
                mCountryEdit,
                R.drawable.ic_flag_black_24px,
                mCountryNameAdapter,
                (parent, itemView, position, id) -> {
                    // Maps the clicked position to the code at the same index; an empty code
                    // becomes null and so counts as no country.
                    String itemVal = position >= 0 ? MiscStringUtils.toString(mCountryCodeAdapter.getItem(position)) : null;
                    mSelectedCountryCode = !TextUtils.isEmpty(itemVal)
                            ? itemVal
                            : null;

                    // Setting the text fires mTextChangeListener, so Next is refreshed after
                    // mSelectedCountryCode is already updated.
                    mCountryEdit.setText(mCountryNameAdapter.getItem(position));

                    LocationUtils.refreshPhoneCountry(mPhoneNumberView, mSelectedCountryCode);
                },
                true
        );
        mCountryEdit.addTextChangedListener(mTextChangeListener);

        if (needsCity) {
            // dress the city edit
            ViewUtils.setupEditTextWithDrawable(mCityEdit, R.drawable.ic_location_city_black_24px, true);
            mCityEdit.addTextChangedListener(mTextChangeListener);

            // When personal info is also needed, the label set further down replaces this one.
            mNextBtn.setText(R.string.lbl_lets_go);
        }

        // Asynchronous prefill that may arrive before or after refreshUserData; whichever supplies
        // a country first keeps it, because setCountryCity does not replace a chosen country.
        Services.get().getSystemService().getGeoIPInfo((GeoIPInfo info) -> {
            if (info == null) {
                return;
            }
            setCountryCity(info.getCountry_code(), info.getCity());
        });

        if (needsPersonalInfo) {
            mPhoneNumberViewEt.addTextChangedListener(mTextChangeListener);
            mPhotoImv.setOnClickListener(v -> {
                Tools.hideKeyboard(UserSignupFragment.this);
                // Opens the attachment picker for the local profile, limited to images; the
                // callback gets the chosen attachment or null.
                getAttachmentsHandler().setup(getLocalUserProfile(), attachment -> {
                            String thumbUrl = attachment == null ? null : attachment.getUrl();
                            // A missing URL only warns; the tag is still overwritten below, so a
                            // failed pick clears an earlier photo and validation treats the photo
                            // as missing.
                            if (StringUtils.isEmpty(thumbUrl)) {
                                Salute.warn(getContext(), R.string.gen_try_again).show();
                            }

                            mPhotoImv.setTag(thumbUrl);
                            ViewUtils.loadImage(mPhotoImv, thumbUrl, R.drawable.loadimg_placeholder, null, false);
                        },
                        // only pictures
                        MoreMenuAttachmentSource.AttachmentSourceOptions.filter(Attachments.Attachment.AttachmentType.IMAGE)
                );
            });

            mPhoneNumberView.setOnValidityChange((numberView, validNumber) -> {
                refreshPhoneNumberValidityState(validNumber);
            });

            mNextBtn.setText(R.string.lbl_continue);
        }

        if (needsExplicitTos) {
            TextView tosTv = view.findViewById(R.id.signup_terms_text);
            ViewUtils.prepareTermsTv(tosTv);

            // Tapping anywhere on the row, including the terms text, flips the checkbox.
            mTermsContainer.setOnClickListener(v -> mTermsCB.setChecked(!mTermsCB.isChecked()));
            tosTv.setOnClickListener(v -> mTermsContainer.callOnClick());

            mTermsCB.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                Tools.hideKeyboard(UserSignupFragment.this);
                // The agreement time is the moment of ticking; unticking clears it, which makes
                // validation fail.
                mAgreedAt = isChecked ? System.currentTimeMillis() : null;
                refreshNextState();
            });
        }

        mNextBtn.setOnClickListener(v -> {
            Tools.hideKeyboard(this);

            // Noisy validation shows the errors of the first blocking problems to the user before
            // anything is sent.
            if (validateData(true)) {
                // Without explicit terms mAgreedAt is usually null, so the click time becomes the
                // agreement time.
                mAgreedAt = ObjectUtil.firstNonNull(mAgreedAt, System.currentTimeMillis());

                try {
                    Services.get().getUserService()
                            .acceptAgreement(null, mAgreedAt);
                    String countryCode = mSelectedCountryCode;
                    String city = needsCity ? mCityEdit.getText().toString() : null;
                    String phone = needsPersonalInfo ? mPhoneNumberViewEt.getText().toString() : null;
                    // validateAge already required a non-null date when needsDob is set, so
                    // getDate is safe to dereference here.
                    String dob = needsDob ? DateUtil.DATE_FORMAT.print(mBirthDate.getDate().getTime()) : null;
                    String avatarUrl = mPhotoImv.getTag() instanceof String ? (String) mPhotoImv.getTag() : null;
                    // Female is sent whenever male is unchecked; validation ensured one of the two
                    // is checked.
                    String gender = !needsSignupGender
                            ? null
                            : (mMaleRb.isChecked() ? UserProfile.Gender.MALE : UserProfile.Gender.FEMALE).name();

                    // The picture is updated before the basic info is saved.
                    if (avatarUrl != null) {
                        Services.get().getUserService().updateMyPicture(avatarUrl);
                    }

                    Timber.d("saveBasicInfo [%s]\navatarUrl [%s]",
                            TextUtils.join(", ", Arrays.asList(dob, countryCode, city, phone)),
                            avatarUrl
                    );
                    Services.get().getUserService().saveBasicInfo(
                            dob, countryCode, city, null, null, phone, gender);

                    mUserInfoUpdated = true;
                    mListener.onComplete();

                } catch (BaseService.ValidationException e) {
                    // Any ValidationException skips the rest of the block, so mUserInfoUpdated
                    // stays false and the listener is not told to complete.
                    AppUtil.handle(e);

                }

            }
        });

        // Runs after all listeners are wired, so prefilled values also refresh the validity icon
        // and the Next button.
        refreshUserData();
    }

    /**
     * Prefills the form from cached user data without replacing a chosen country or typed city;
     * without a view it does nothing.
     */
    public void refreshUserData() {
        if (getView() == null) {
            return;
        }

        UserData myData = Services.get().getUserService().getMyUserDataOpt();
        if (myData == null) {
            refreshNextState();
            return;
        }

        setCountryCity(myData.getCountryCode(), myData.getCity());
        if (needsDob && StringUtils.isNotBlank(myData.getDob())) {
            // Only a non-blank stored date is parsed and shown.
            mBirthDate.setDate(DateUtil.parseDate(myData.getDob()).toDate());
        }

        if (needsPersonalInfo) {
            mPhoneNumberView.setNumber(myData.getValidatedPhone());

            // profile photo
            if (myData.getMyself() != null) {
                // The avatar URL goes into the tag so that validation and submit count it as the
                // profile photo.
                mPhotoImv.setTag(myData.getMyself().getAvatar());
                ViewUtils.loadImage(
                        mPhotoImv,
                        myData.getMyself().getAvatar(),
                        R.drawable.loadimg_placeholder,
                        null,
                        false
                );
            }
        }

        if (needsSignupGender) {
            // A gender that matches neither value leaves both buttons unchecked, which blocks Next
            // while gender is required.
            UserProfile.Gender gender = UserProfile.Gender.asEnum(myData.getGender());

            mMaleRb.setChecked(gender == UserProfile.Gender.MALE);
            mFemaleRb.setChecked(gender == UserProfile.Gender.FEMALE);
        }

        // The stored agreement time, if any, counts as already accepted, and the checkbox mirrors
        // it.
        mAgreedAt = myData.getLegal() == null ? null : myData.getLegal().getAgreedAt();
        mTermsCB.setChecked(mAgreedAt != null);

        refreshNextState();
    }
}
