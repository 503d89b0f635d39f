/*
 * Shows stored screens in a two-column grid and fills the local database from the Firestore
 * "screens" collection when the grid is empty. onCreateView inflates the layout once and builds a
 * new adapter; onResume then calls refreshScreens, which reloads the adapter from the database and
 * calls syncScreens. syncScreens queries Firestore only when the adapter shows nothing and no
 * query is under way, then upserts each document by name and calls refreshScreens again. The
 * adapter must exist before refreshScreens runs, which the onCreateView-then-onResume order gives.
 * Tapping an item opens ScreenDetailActivity with the chosen model.
 */
package com.priletro.phonecolorcaller.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priletro.phonecolorcaller.AppPhoneColorCaller;
import com.priletro.phonecolorcaller.R;
import com.priletro.phonecolorcaller.activity.ScreenDetailActivity;
import com.priletro.phonecolorcaller.adapter.ScreenAdapter;
import com.priletro.phonecolorcaller.adapter.ScreenAdapter.ScreenSelectListener;
import com.priletro.phonecolorcaller.database.ScreenDatabase;
import com.priletro.phonecolorcaller.model.ScreenModel;
import com.priletro.phonecolorcaller.preference.PreferenceStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.Serializable;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class HomeFragment extends Fragment implements ScreenSelectListener {
    private HashMap viewCache;
    /**
     * Kept across view recreation, so the layout is inflated only once per fragment instance.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private ScreenAdapter adapter;
    /**
     * True from the moment a Firestore query starts until its completion callback ends. Success
     * and failure both clear it.
     */
    private boolean fetching;

    /**
     * Builds a new, empty adapter on every call, which means on every onCreateView. The grid fills
     * only when refreshScreens runs. A null context throws through Intrinsics.throwNpe.
     */
    private final void setupRecyclerView() {
        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        }
        Context context = getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        this.adapter = new ScreenAdapter(context, (ScreenSelectListener) this);
        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(this.adapter);
        }
    }

    // Pulls the screen list from Firestore when nothing is shown yet.
    private final void syncScreens() {
        if (adapter == null) {
            Intrinsics.throwNpe();
        }
        // Only fetches when the adapter is empty and no fetch is under way, so a populated list
        // never triggers a network read and the reload after an empty fetch starts no other.
        if (this.adapter.getItemCount() == 0 && !this.fetching) {
            this.fetching = true;
            Log.e("Data", "syncScreens");
            FirebaseFirestore firestore = AppPhoneColorCaller.Companion.getFirestore();
            if (firestore == null) {
                Intrinsics.throwNpe();
            }
            // get() runs asynchronously; a listener added without an executor runs on the main
            // thread, so the database writes below happen there.
            firestore.collection("screens").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public final void onComplete(Task<QuerySnapshot> task) {
                    Intrinsics.checkParameterIsNotNull(task, "task");
                    // On failure nothing is merged, but fetching is still reset below, so the next
                    // refresh can try again.
                    if (!task.isSuccessful()) {
                        Log.e("Data", "Error getting documents.");
                    } else {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Log.e("Data", document.getId() + " => " + document.getData());
                            try {
                                ScreenModel screen = new ScreenModel();
                                // String.valueOf turns a missing field into the text "null". For
                                // example, a document without "filesize" is stored with file size
                                // "null".
                                String value = String.valueOf(document.get("name"));
                                screen.setName(value);
                                value = String.valueOf(document.get("image"));
                                screen.setImageUrl(value);
                                value = String.valueOf(document.get("video"));
                                screen.setVideoUrl(value);
                                value = String.valueOf(document.get("filesize"));
                                screen.setFileSize(value);
                                ScreenDatabase database = AppPhoneColorCaller.Companion.getRepository();
                                if (database == null) {
                                    Intrinsics.throwNpe();
                                }

                                // Upsert keyed on name: a new name adds a row, and a known name
                                // has its image, video and file size overwritten.
                                if (!database.containsScreen(screen.getName())) {
                                    database = AppPhoneColorCaller.Companion.getRepository();
                                    if (database == null) {
                                        Intrinsics.throwNpe();
                                    }

                                    database.insertScreen(screen);
                                } else {
                                    database = AppPhoneColorCaller.Companion.getRepository();
                                    if (database == null) {
                                        Intrinsics.throwNpe();
                                    }

                                    database.updateScreen(screen);
                                }
                            } catch (Exception ignored) {
                                // A document that cannot be stored is skipped.
                            }
                        }

                        // Reloads from the database once all documents are merged; this re-enters
                        // syncScreens, which is a no-op while this fetch is under way.
                        HomeFragment.this.refreshScreens();
                        // After a successful merge, stores false under the key held in the string
                        // resource prefDataSync.
                        PreferenceStore preferences = PreferenceStore.Companion.getInstance();
                        if (preferences == null) {
                            Intrinsics.throwNpe();
                        }

                        AppPhoneColorCaller instance = AppPhoneColorCaller.Companion.getInstance();
                        if (instance == null) {
                            Intrinsics.throwNpe();
                        }

                        String key = instance.getString(R.string.prefDataSync);
                        Intrinsics.checkExpressionValueIsNotNull(key, "AppPhoneColorCaller.geta…ng(R.string.prefDataSync)");
                        preferences.putValue(key, Boolean.valueOf(false));
                    }
                    // Cleared only after refreshScreens has run, so the nested syncScreens call
                    // still sees a query in progress. If that query leaves the database empty, the
                    // next refresh starts another query.
                    HomeFragment.this.fetching = false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // Later calls reuse the same view and RecyclerView, but setupRecyclerView below still
        // replaces the adapter.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.homefragment, container, false);
            View view = this.rootView;
            this.recyclerView = view != null ? (RecyclerView) view.findViewById(R.id.rvscreen) : null;
        }

        this.setupRecyclerView();
        return this.rootView;
    }

    /**
     * Empties the view cache map if one was created; onDestroyView calls it.
     */
    public void clearFindViewByIdCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearFindViewByIdCache();
    }

    @Override
    public void onResume() {
        // Reloads every time the fragment resumes, so rows stored while it was hidden appear.
        super.onResume();
        this.refreshScreens();
    }

    /**
     * Clears the adapter, fills it with all database rows, highest id first, notifies the grid,
     * then calls syncScreens. A null adapter throws, so this needs onCreateView to have run first.
     */
    public final void refreshScreens() {
        ScreenAdapter screenAdapter = this.adapter;
        if (screenAdapter == null) {
            Intrinsics.throwNpe();
        }

        screenAdapter.clearScreens();
        screenAdapter = this.adapter;
        if (screenAdapter == null) {
            Intrinsics.throwNpe();
        }

        AppPhoneColorCaller app = AppPhoneColorCaller.Companion.getInstance();
        if (app == null) {
            Intrinsics.throwNpe();
        }

        ScreenDatabase database = app.getScreenRepository();
        if (database == null) {
            Intrinsics.throwNpe();
        }

        screenAdapter.addScreens(database.getAllScreens());
        screenAdapter = this.adapter;
        if (screenAdapter == null) {
            Intrinsics.throwNpe();
        }

        screenAdapter.notifyDataSetChanged();
        // Runs after the adapter is filled, so its empty check reflects the database: a network
        // query starts only when no rows are stored.
        this.syncScreens();
    }

    @Override
    public void onScreenSelected(ScreenModel selectedItem) {
        Intrinsics.checkParameterIsNotNull(selectedItem, "selectedItem");
        Context context = getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intent intent = new Intent(context, ScreenDetailActivity.class);
        // ScreenModel is Serializable, so all its fields, including screenId, travel with the
        // intent under the key "screen".
        intent.putExtra("screen", (Serializable) selectedItem);
        this.startActivity(intent);
    }
}
