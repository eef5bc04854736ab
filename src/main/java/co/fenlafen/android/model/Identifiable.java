package co.fenlafen.android.model;

/** A record that carries who created it; BaseService.updateIdentity stamps it. */
public interface Identifiable {
	void setCreator(User creator);
}
