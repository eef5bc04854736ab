package co.fenlafen.android.bounty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Attachments;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.service.BaseService;
import co.fenlafen.android.service.BountyService;
import co.fenlafen.android.service.OpManager;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.BaseActivity;
import co.fenlafen.android.ui.Salute;
import co.fenlafen.android.util.JsonUtils;
import co.fenlafen.android.util.PointsUtils;
import co.fenlafen.android.util.RewardUtils;

/**
 * Create/edit screen base: reads the post kind, the post to edit and the creation context from
 * the intent, shows each section by its feature, and saves through BountyService.
 * Start it with {@link #newPostIntent} or {@link #editPostIntent}.
 */
public abstract class BaseCreateActivity extends BaseActivity {
    /** BountyUiType name of a new post */
    public static final String EXTRA_TYPE = "co.fenlafen.android.extra.POST_TYPE";
    /** JSON of the post to edit (edit mode) */
    public static final String EXTRA_BOUNTY = "co.fenlafen.android.extra.POST";
    /** JSON of a BountyCreationContext for a new post (optional) */
    public static final String EXTRA_CREATION_CONTEXT = "co.fenlafen.android.extra.CREATION_CONTEXT";

    BountyUiType mType;
    /** The post being made or edited; a copy of the original when editing */
    Bounty editBounty;
    /** The post as it was before editing, null for a new post */
    Bounty originalBounty;
    boolean mIsInEditMode;
    BountyCreationContext mBountyCreationContext;
    EditText mBountyDescription;
    EditText mBountyAmount;
    private Attachments mAttachments;

    public static Intent newPostIntent(Context context, BountyUiType type, @Nullable BountyCreationContext creationContext) {
        return new Intent(context, CreatePostActivity.class).putExtra(EXTRA_TYPE, type.name())
                .putExtra(EXTRA_CREATION_CONTEXT, creationContext == null ? null : JsonUtils.toJson(creationContext));
    }

    /** Edits one of my posts */
    public static Intent editPostIntent(Context context, Bounty bounty) {
        return new Intent(context, CreatePostActivity.class).putExtra(EXTRA_BOUNTY, JsonUtils.toJson(bounty));
    }

    /** Checks the fields; shows what is wrong and returns false when the post can't be saved */
    abstract boolean isValidBounty();

    /** Writes the screen's other sections into the post before it is saved */
    protected abstract void saveExtraData(Bounty bounty);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String postJson = getIntent().getStringExtra(EXTRA_BOUNTY);
        mIsInEditMode = postJson != null;
        if (mIsInEditMode) {
            originalBounty = fromJson(postJson, Bounty.class);
            editBounty = fromJson(postJson, Bounty.class);
            originalBounty.setOutbound(true);
            editBounty.setOutbound(true);
            mType = BountyUiType.of(editBounty);
        } else {
            String type = getIntent().getStringExtra(EXTRA_TYPE);
            mType = type == null ? BountyUiType.BOUNTY : BountyUiType.valueOf(type);
            editBounty = new Bounty();
            String contextJson = getIntent().getStringExtra(EXTRA_CREATION_CONTEXT);
            mBountyCreationContext = contextJson == null ? null : fromJson(contextJson, BountyCreationContext.class);
            if (mBountyCreationContext != null && mBountyCreationContext.getParentBountyId() != null) {
                editBounty.setParentBounty(new Bounty.BountyInfo(mBountyCreationContext.getParentBountyId()));
            }
            if (mBountyCreationContext != null && mBountyCreationContext.getTargetGroup() != null) {
                // the post must go to this group; the group field shows it
                Bounty.Distribution distribution = new Bounty.Distribution();
                distribution.add(mBountyCreationContext.getTargetGroup().toArea(), false);
                editBounty.setDistribution(distribution);
            }
        }
        setContentView(R.layout.activity_create_post);
        setTitle(mIsInEditMode ? R.string.title_edit_post : R.string.title_new_post);
        for (BountyUiFeature feature : BountyUiFeature.values()) {
            boolean on = feature == BountyUiFeature.DESCRIPTION || feature == BountyUiFeature.DISTRIBUTION_AREA
                    ? feature.appliesTo(mType) : OpManager.isFeatureEnabled(mType, feature);
            feature.updateVisibility(this, mType, on);
        }
        mBountyDescription = findViewById(R.id.create_bounty_description_et);
        mBountyAmount = findViewById(R.id.create_bounty_amount_et);
        Reward reward = mIsInEditMode ? editBounty.getReward() : null;
        boolean points = reward != null && !reward.hasMoney() && reward.hasPoints();
        mBountyAmount.setHint(points ? mType.pointsHintResId : mType.amountHintResId);
        mBountyAmount.setInputType(InputType.TYPE_CLASS_NUMBER | (points ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL));
        if (mIsInEditMode) {
            if (editBounty.getDescription() != null) {
                mBountyDescription.setText(editBounty.getDescription().getText());
            }
            RewardUtils.populateReward(mBountyAmount, reward);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_post) {
            handleSaveBounty();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Validates, builds the post and creates it (as a draft) or saves the changes */
    void handleSaveBounty() {
        if (!isValidBounty()) {
            return;
        }
        Bounty bounty = editBounty;
        if (!mIsInEditMode) {
            bounty.setType(mType.bountyType.name());
        }
        String description = mBountyDescription.getText().toString();
        bounty.setDescription(description.isEmpty() ? null : new Bounty.Description(description));
        if (mAttachments != null) {
            bounty.setAttachments(mAttachments);
        }
        saveExtraData(bounty);
        try {
            BountyService service = Services.get().getBountyService();
            if (mIsInEditMode) {
                service.updateBounty(originalBounty, bounty);
                // updateBounty leaves the rating out
                int ratingValue = PointsUtils.getEffectiveStarPointsValue(bounty.getRating(), null);
                if (ratingValue != PointsUtils.getEffectiveStarPointsValue(originalBounty.getRating(), null))
                    service.changeBountyRatingValue(bounty, ratingValue);
            } else {
                service.createBounty(bounty);
            }
        } catch (BaseService.ValidationException e) {
            showMessage(e.getMessage());
            return;
        }
        Salute.info(this, mIsInEditMode ? R.string.msg_post_updated : R.string.msg_post_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /** The attachment picker's list: the post's attachments when saved */
    void onAttachmentsListUpdated(Object list) {
        Map<String, Attachments.Attachment> map = new LinkedHashMap<>();
        for (Object item : (List<?>) list) {
            if (item instanceof Attachments.Attachment) {
                map.put(((Attachments.Attachment) item).getId(), (Attachments.Attachment) item);
            }
        }
        mAttachments = new Attachments();
        mAttachments.setMap(map.isEmpty() ? null : map);
    }

    private static <T> T fromJson(String json, Class<T> cls) {
        try {
            return JsonUtils.MAPPER.readValue(json, cls);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad intent extra: " + json, e);
        }
    }
}
