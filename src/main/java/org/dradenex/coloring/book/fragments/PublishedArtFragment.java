/*
 * Lists the user's published posts as a two-column grid of thumbnails, fetched from the Facebook
 * Graph API in pages of ten using the post ids stored in the app's string list preference. Without
 * an access token a login button is shown, and a successful login starts the first fetch. The ids
 * are copied into pendingIds in reverse order, and loadedOffset marks where the next page starts;
 * the endless scroll footer and the retry actions advance through that list by calling
 * loadNextPage. Pull to refresh rebuilds the list from scratch, while onResume only drops loaded
 * posts whose ids are no longer stored.
 */
package org.dradenex.coloring.book.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.home.BrowseFeedActivity;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.GridSpacingItemDecoration;
import org.dradenex.coloring.book.util.StringTriple;
import org.json.JSONObject;

public class PublishedArtFragment extends Fragment {

    private View rootView;

    /**
     * progressView is the spinner for the first page; tipView shows either the nothing-published
     * text or the load-failure text.
     */
    private View progressView, tipView;

    private TextView tipText;

    private RecyclerView recyclerView;

    private RelativeLayout loginContainer;

    /**
     * Receives login results; onActivityResult must forward to it for the login callback to run.
     */
    private CallbackManager callbackManager;

    private LoginButton loginButton;

    /**
     * Post ids read from the preference list; null or empty means nothing has been published.
     */
    List<String> publishedIds;

    /**
     * Loaded posts in display order: first is the thumbnail URL, second the post link and third
     * the post id.
     */
    private List<StringTriple> artWorks = new ArrayList<>();

    /**
     * Stored ids in reverse order, so the last stored id is requested first.
     */
    private List<String> pendingIds = new LinkedList<>();

    /**
     * Position in pendingIds where the next page starts; it grows by pageSize after each
     * successful response, even when fewer posts came back.
     */
    private int loadedOffset = 0;

    private int pageSize = 10;

    private com.cundong.recyclerview.HeaderAndFooterRecyclerViewAdapter wrapperAdapter;

    private SwipeRefreshLayout refreshLayout;

    private void setupViews() {
        progressView = rootView.findViewById(R.id.progress);
        tipView = rootView.findViewById(R.id.tip_view);
        // Tapping the tip retries the fetch, but only when there are ids to request.
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(publishedIds == null || publishedIds.isEmpty()) {
                    return;
                }
                setTipState(false, false);
                loadNextPage();
            }
        });
        tipText = rootView.findViewById(R.id.tipTextView);
        loginContainer = rootView.findViewById(R.id.login_view);
        callbackManager = CallbackManager.Factory.create();
        loginButton = rootView.findViewById(R.id.login_button);
        // Login is done in a web view only.
        loginButton.setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After login the first page is fetched; with nothing published the login view
                // just closes. Cancel and error leave the login view showing.
                if(wrapperAdapter == null) {
                    loginContainer.setVisibility(View.GONE);
                } else {
                    loadNextPage();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });

        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadIds();
            }
        });


        recyclerView = rootView.findViewById(R.id.recyclerView);
        // With no ids the grid is never set up and wrapperAdapter stays null, which is what the
        // login callback checks.
        if(publishedIds == null || publishedIds.isEmpty()) {
            tipText.setText(R.string.not_publish_art_tip);
            setTipState(true, true);
            refreshLayout.setVisibility(View.GONE);
            // ShareActivity sends the user here to log in before the first post.
            loginContainer.setVisibility(AccessToken.getCurrentAccessToken() == null ? View.VISIBLE : View.GONE);
            return;
        }

        // The tip starts hidden while the first page loads; its text is set to the load-failure
        // message in case the fetch fails.
        setTipState(true, false);
        refreshLayout.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);

        // Two columns with 8 dp spacing; the adapter is wrapped so the loading footer can be shown
        // below the items.
        int spacingPixels = DisplayUtils.dpToPx(getActivity(),8);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2,spacingPixels, true));
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        wrapperAdapter = new com.cundong.recyclerview.HeaderAndFooterRecyclerViewAdapter(new ArtAdapter());
        recyclerView.setAdapter(wrapperAdapter);
        layoutManager.setSpanSizeLookup(new com.cundong.recyclerview.HeaderSpanSizeLookup((com.cundong.recyclerview.HeaderAndFooterRecyclerViewAdapter)recyclerView.getAdapter(), layoutManager.getSpanCount()));

        // Reversed after copying so the last stored id is fetched first.
        for(String id : publishedIds) {
            pendingIds.add(id);
        }
        Collections.reverse(pendingIds);

        recyclerView.addOnScrollListener(new com.cundong.recyclerview.EndlessRecyclerOnScrollListener() {

            @Override
            public void onLoadNextPage(View view) {
                super.onLoadNextPage(view);

                com.cundong.recyclerview.LoadingFooter.State state = com.cundong.recyclerview.RecyclerViewStateUtils.getFooterViewState(recyclerView);
                // A page is already being loaded
                if(state == com.cundong.recyclerview.LoadingFooter.State.Loading) {
                    return;
                }

                // Example with 25 ids: offsets 0, 10 and 20 each load a page; after the third
                // success the offset is 30, so the next scroll to the end shows TheEnd.
                if(loadedOffset < pendingIds.size()) {
                    com.cundong.recyclerview.RecyclerViewStateUtils.setFooterViewState(getActivity(),recyclerView, pageSize, com.cundong.recyclerview.LoadingFooter.State.Loading, null);
                    loadNextPage();
                }else{
                    com.cundong.recyclerview.RecyclerViewStateUtils.setFooterViewState(getActivity(),recyclerView, pageSize, com.cundong.recyclerview.LoadingFooter.State.TheEnd, null);
                }
            }
        });

        loadNextPage();
    }

    /**
     * Rereads the stored ids and keeps only loaded posts whose id is still stored, without
     * fetching anything; it needs the views from setupViews.
     */
    public void refreshArtList() {
        publishedIds = ColoringApplication.getInstance().getStringListPref("PUBLISHED_ART_WORK_KEY");
        if(publishedIds == null || publishedIds.isEmpty()) {
            tipText.setText(R.string.not_publish_art_tip);
            setTipState(true, true);
            recyclerView.setVisibility(View.GONE);
        }else {
            recyclerView.setVisibility(View.VISIBLE);
            List<StringTriple> newArtWorks = new ArrayList<>();
            for(StringTriple art : artWorks) {
                // Matching is on the id taken from the response, so a post stays only when that id
                // is in the stored list.
                if(publishedIds.contains(art.third)) {
                    newArtWorks.add(art);
                }
            }
            artWorks = newArtWorks;
            if(wrapperAdapter != null) {
                wrapperAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * isEmpty picks the text (true: nothing published, false: load failed) and visibility shows or
     * hides the tip; the null check lets this run before the views exist.
     */
    public void setTipState(boolean isEmpty, boolean visibility) {
        if(tipView != null) {
            tipView.setVisibility(visibility ? View.VISIBLE : View.GONE);
            if(isEmpty) {
                tipText.setText(R.string.not_publish_art_tip);
            }else{
                tipText.setText(R.string.load_fail_tip);
            }
        }
    }

    /**
     * With no stored ids it returns and keeps the current list; otherwise it resets the offset and
     * both lists and fetches the first page again.
     */
    public void reloadIds() {
        publishedIds = ColoringApplication.getInstance().getStringListPref("PUBLISHED_ART_WORK_KEY");
        if(publishedIds == null || publishedIds.isEmpty()) {
            return;
        }
        loadedOffset = 0;
        pendingIds = new ArrayList<>();
        artWorks = new ArrayList<>();
        for(String id : publishedIds) {
            pendingIds.add(id);
        }
        Collections.reverse(pendingIds);
        loadNextPage();
    }

    /**
     * Requests the next page of up to pageSize ids in one Graph call, with the login view shown
     * instead when there is no access token.
     */
    public void loadNextPage() {
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if(token != null) {
                loginContainer.setVisibility(View.GONE);

                // The central spinner is shown only for the first page and not during pull to
                // refresh, which has its own indicator.
                if(!refreshLayout.isRefreshing()) {
                    progressView.setVisibility(loadedOffset == 0 ? View.VISIBLE : View.GONE);
                }
                int nextSize = pageSize;
                String ids = "";
                // Joins the ids of the page with commas. For example, pendingIds [c, b, a] at
                // offset 0 gives "c,b,a" and the path "/?ids=c,b,a&fields=link,full_picture".
                for(int i=loadedOffset; i< pendingIds.size() && i < loadedOffset + nextSize; i++) {
                    String id = pendingIds.get(i);
                    ids += (TextUtils.isEmpty(ids) ? "" : ",") + id;
                }
                String graphPath = "/?ids=" + ids + "&fields=link,full_picture";
                // A request with several ids returns one JSON object whose keys are those ids,
                // which is how the callback looks each post up.
                GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),graphPath
                        , new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                               try{
                                   if (response.getError() == null) {
                                       JSONObject responseJson = response.getJSONObject();
                                       // Walks the same window as the request, reading
                                       // loadedOffset when the response arrives.
                                       for(int i=loadedOffset; i< pendingIds.size() && i < loadedOffset+pageSize; i++) {
                                           JSONObject jsonObject = responseJson.optJSONObject(pendingIds.get(i));
                                           // Ids missing from the response are skipped, as are
                                           // posts without both a link and a picture.
                                           if(jsonObject == null) {
                                               continue;
                                           }
                                           String link = jsonObject.optString("link");
                                           String thumbnail = jsonObject.optString("full_picture");
                                           String id = jsonObject.optString("id");
                                           if(!TextUtils.isEmpty(link) && !TextUtils.isEmpty(thumbnail)) {
                                               StringTriple stringTriple = new StringTriple();
                                               stringTriple.first = thumbnail;
                                               stringTriple.second = link;
                                               stringTriple.third = id;
                                               artWorks.add(stringTriple);
                                           }
                                       }

                                       // An empty list after a successful response shows the
                                       // load-failure tip.
                                       if (artWorks == null || artWorks.isEmpty())
                                       {
                                           setTipState(false, true);
                                       }
                                       else
                                       {
                                           wrapperAdapter.notifyDataSetChanged();
                                           setTipState(false, false);
                                       }

                                       // Resets the footer so the scroll listener can load the
                                       // next page, then moves the offset past this page.
                                       com.cundong.recyclerview.RecyclerViewStateUtils.setFooterViewState(recyclerView, com.cundong.recyclerview.LoadingFooter.State.Normal);
                                       loadedOffset += pageSize;
                                   }else{
                                       // Turns a Graph error into an exception so both failure
                                       // paths share the handling below.
                                       throw new Exception(response.getError().getErrorMessage());
                                   }
                               }catch (Exception e) {
                                   if(artWorks == null || artWorks.isEmpty()) {
                                       setTipState(false,true);
                                   }else {
                                       // With posts already shown, the failure goes in the footer,
                                       // and tapping it retries the same page because the offset
                                       // was not advanced.
                                       com.cundong.recyclerview.RecyclerViewStateUtils.setFooterViewState(
                                               getActivity(), recyclerView, pageSize, com.cundong.recyclerview.LoadingFooter.State.NetWorkError, new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               com.cundong.recyclerview.RecyclerViewStateUtils.setFooterViewState(getActivity(), recyclerView, pageSize, com.cundong.recyclerview.LoadingFooter.State.Loading, null);

                                               loadNextPage();
                                           }
                                       });
                                   }
                               }finally {
                                   // Runs on success and failure, so neither the refresh indicator
                                   // nor the spinner stays on.
                                   refreshLayout.setRefreshing(false);
                                   progressView.setVisibility(View.GONE);
                               }
                            }
                        });
                request.executeAsync();
            }else{
                // login first
                loginContainer.setVisibility(View.VISIBLE);
            }
        }catch (Exception e) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Ids are read before setupViews because it chooses between the empty state and the grid
        // based on them.
        rootView = inflater.inflate(R.layout.publiced_art_layout, null);
        publishedIds = ColoringApplication.getInstance().getStringListPref("PUBLISHED_ART_WORK_KEY");
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so posts removed from the stored list since the last visit
        // disappear.
        refreshArtList();
    }

    class ArtViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public ArtViewHolder(View itemView) {
            super(itemView);
            // Each item view is the ImageView itself, created in createArtHolder.
            imageView = (ImageView)itemView;
        }
    }

    class ArtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Thumbnail edge in pixels, set when holders are created and used to resize images in
         * bindArt.
         */
        private int itemSize;

        @Override
        public int getItemCount() {
            if(artWorks == null) {
                return 0;
            }
            return artWorks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createArtHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindArt((ArtViewHolder)holder, position);
        }

        public void bindArt(ArtViewHolder holder, final int position) {
            final StringTriple art = artWorks.get(position);
            // Opens BrowseFeedActivity with the post link as "url" and the post id as "post_id".
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(com.facebook.FacebookSdk.getApplicationContext(), BrowseFeedActivity.class);
                    intent.putExtra("url", art.second);
                    intent.putExtra("post_id",art.third);
                    startActivity(intent);
                }
            });
            // Loads the thumbnail with 2-byte RGB_565 pixels at the square item size, cropped to
            // fill it.
            ColoringApplication.getInstance().getPicasso().load(art.first).config(Bitmap.Config.RGB_565)
                    .resize(itemSize, itemSize).centerCrop().into(holder.imageView);
        }

        public ArtViewHolder createArtHolder(ViewGroup parent, int viewType) {
            int margin = DisplayUtils.dpToPx(getActivity(),12);
            // Half the screen width minus a 12 dp margin; e.g. 1080 px with dpToPx giving 36 px
            // yields 504 px squares.
            itemSize = DisplayUtils.getScreenWidth(getActivity())/2 - margin;
            ImageView imageView = new ImageView(getActivity());
            // A light gray background fills the square until the image loads.
            imageView.setBackgroundColor(Color.argb(255,235,235,235));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(itemSize,itemSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new ArtViewHolder(imageView);
        }
    }
}
