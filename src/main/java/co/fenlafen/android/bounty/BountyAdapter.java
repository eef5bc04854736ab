package co.fenlafen.android.bounty;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.AuthorPref;
import co.fenlafen.android.ui.ResCache;
import timber.log.Timber;

/** The posts of a query of cards ({bounty: …}, or a favorite's {bountyId: …}), kept current while the query is listened to. */
public class BountyAdapter extends RecyclerView.Adapter<BountyHolder> implements ValueEventListener {
    private final List<Bounty> items = new ArrayList<>();
    private final ResCache res;
    private final OnBountyActionListener listener;
    private final AuthorPref authorPref;
    private Query query;
    private boolean outbound;
    /** Counts the results shown, so a late favorite of an older one is dropped */
    private int generation;

    public BountyAdapter(ResCache res, OnBountyActionListener listener, AuthorPref authorPref) {
        this.res = res;
        this.listener = listener;
        this.authorPref = authorPref;
    }

    /** Shows the cards of the query; outbound when they are my sent copies */
    public void setQuery(Query query, boolean outbound) {
        stop();
        this.query = query;
        this.outbound = outbound;
        query.addValueEventListener(this);
    }

    public void stop() {
        if (query != null) query.removeEventListener(this);
        query = null;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        items.clear();
        int shown = ++generation;
        for (DataSnapshot card : snapshot.getChildren()) {
            String favoriteId = card.child("bountyId").getValue(String.class);
            if (!card.hasChild("bounty") && favoriteId != null) {
                // a favorite's card holds the post's id only
                Services.get().getBountyService().getBountyAny(favoriteId, result -> {
                    if (result.hasData() && generation == shown) {
                        items.add(result.getData());
                        notifyDataSetChanged();
                    }
                });
            }
            // other cards without a post (my responses) and dismissed ones are not shown
            if (!card.hasChild("bounty") || card.hasChild("dismissedAt")) continue;
            try {
                Bounty bounty = card.child("bounty").getValue(Bounty.class);
                bounty.setOutbound(outbound);
                items.add(bounty);
            }
            catch (RuntimeException e) {
                Timber.w(e, "Cannot read post %s", card.getKey());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        Timber.w("Posts not readable: %s", error);
    }

    @NonNull
    @Override
    public BountyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BountyHolder(parent, res, listener, authorPref);
    }

    @Override
    public void onBindViewHolder(@NonNull BountyHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
