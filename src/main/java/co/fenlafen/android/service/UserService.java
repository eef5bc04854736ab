package co.fenlafen.android.service;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import co.fenlafen.android.model.PointCurrency;
import co.fenlafen.android.model.Points;
import co.fenlafen.android.model.Rating;
import co.fenlafen.android.model.Settings;
import co.fenlafen.android.model.User;
import co.fenlafen.android.model.UserData;
import lombok.val;
import timber.log.Timber;

/**
 * The signed-in user's data: users/{userId} holds the {@link UserData}, userSettings/{userId} the
 * {@link Settings}, userFavorites/{userId} the favorite cards.
 */
public class UserService extends BaseService {

	UserService(Services services) {
		super(services);
	}

	/** Reads a node now; the database delivers single reads synchronously */
	private <T> T read(DatabaseReference ref, Class<T> cls) {
		val task = getAsync(ref, cls);
		if (task.isComplete() && !task.isSuccessful()) Timber.w(task.getException(), "cannot read %s", ref);
		return task.isSuccessful() ? task.getResult() : null;
	}

	/** My stored data, null when signed out or not stored yet */
	public UserData getMyUserDataOpt() {
		return getMyUserIdOpt() == null ? null : read(getDBRef("users/{userId}"), UserData.class);
	}

	/** My stored settings, or the defaults */
	@NonNull
	public Settings getSettings() {
		val settings = getMyUserIdOpt() == null ? null : read(getDBRef("userSettings/{userId}"), Settings.class);
		return settings != null ? settings : new Settings();
	}

	/** Me as other records refer to me; null when signed out */
	public User getMyUser() {
		val data = getMyUserDataOpt();
		if (data != null && data.getMyself() != null) return data.getMyself();
		val auth = getServices().getCurrentUser();
		if (auth == null) return null;
		return new User(auth.getUid(), auth.getDisplayName(), auth.getPhotoUrl() == null ? null : auth.getPhotoUrl().toString());
	}

	/** Who owns what I create: my company, or myself */
	public User getMyOwner() {
		val data = getMyUserDataOpt();
		return data != null && data.getCompany() != null ? data.getCompany() : getMyUser();
	}

	public boolean isMe(User user) {
		return user != null && user.getId() != null && user.getId().equals(getMyUserIdOpt());
	}

	/** Where my data is stored, to listen to its changes */
	public DatabaseReference getMyUserDataRef() {
		return getDBRef("users/{userId}");
	}

	/** Where my settings are stored, to listen to their changes */
	public DatabaseReference getMySettingsRef() {
		return getDBRef("userSettings/{userId}");
	}

	public DatabaseReference getMyFavorites() {
		return getDBRef("userFavorites/{userId}");
	}

	/** Sets my balance in the points' currency */
	public void setMyPoints(@NonNull Points points) {
		getDBRef("users/{userId}/points").child(points.getCurrency()).setValue(points.getAmount());
	}

	/** My shopping cart's id; the first call opens one */
	public String getMyShoppingCartId() {
		val ref = getDBRef("users/{userId}/shoppingCartId");
		String id = read(ref, String.class);
		if (id == null) {
			id = getDBRef("shoppingCarts").push().getKey();
			ref.setValue(id);
		}
		return id;
	}

	/** The stars I gave in a rating (STAR, STAR2…), NONE when I did not rate */
	@NonNull
	public PointCurrency getMyRating(Rating rating) {
		val me = getMyUserIdOpt();
		val mine = rating == null || rating.getUserRatings() == null || me == null ? null : rating.getUserRatings().get(me);
		return mine == null ? PointCurrency.NONE : PointCurrency.ofStars(mine.getAmount());
	}

	/** Records that I accepted the terms (of the given version, null for the current) at agreedAt */
	public void acceptAgreement(String termsVersion, Long agreedAt) throws ValidationException {
		if (agreedAt == null || agreedAt <= 0) throw new ValidationException("The terms were not accepted");
		if (agreedAt > System.currentTimeMillis() + 60_000) throw new ValidationException("Agreement time is in the future");
		val legal = new UserData.Legal();
		legal.setAgreedAt(agreedAt);
		legal.setTermsVersion(termsVersion);
		getDBRef("users/{userId}/legal").setValue(legal);
	}

	/** Stores the given signup details; null arguments leave the stored values alone */
	public void saveBasicInfo(String dob, String countryCode, String city, String address, String postalCode, String phone, String gender) {
		val update = new HashMap<String, Object>();
		update.put("dob", dob);
		update.put("countryCode", countryCode);
		update.put("city", city);
		update.put("address", address);
		update.put("postalCode", postalCode);
		update.put("validatedPhone", phone);
		update.put("gender", gender);
		update.values().removeIf(v -> v == null);
		if (!update.isEmpty()) getDBRef("users/{userId}").updateChildren(update);
	}

	public void updateMyPicture(String url) {
		val me = getMyUser();
		if (me == null) return;
		me.setAvatar(url);
		getDBRef("users/{userId}/myself").setValue(me);
	}

	/** My company's members, without me, in name order; none without a company */
	public void listCompanyMembers(Consumer<List<User>> callback) {
		val data = getMyUserDataOpt();
		if (data == null || data.getCompany() == null) {
			callback.accept(new ArrayList<>());
			return;
		}
		getDBRef("companyMembers").child(data.getCompany().getId()).orderByChild("name").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				val members = new ArrayList<User>();
				for (val child : snapshot.getChildren()) {
					val user = child.getValue(User.class);
					if (user != null && !isMe(user)) members.add(user);
				}
				callback.accept(members);
			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {
				Timber.w(error.toException(), "cannot read the company's members");
				callback.accept(new ArrayList<>());
			}
		});
	}
}
