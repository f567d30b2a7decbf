/*
 * Builds a fixed four-row home screen: a header with an image carousel and a list of outside
 * links, then a row of recent releases, a row of YouTube videos, and a row of VK wall posts. Each
 * content row starts its network load only on its first bind, guarded by a one-shot flag. The
 * load's callback later fills that row's nested RecyclerView through the holder kept in a field.
 * Releases are fetched by an AsyncHttpClient POST, while YouTube and VK use AsyncTasks on the
 * thread pool that call Helper.JSONParse. The shared asyncResult field, written by those tasks,
 * decides whether a callback logs a failure.
 */
package ru.elrelix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.model.ReleaseItem;
import ru.elrelix.app.model.VKFeedItem;
import ru.elrelix.app.model.YouTubeItem;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.fragment.TitleList;
import ru.elrelix.app.view.MediumTextView;

/**
 * Positions and view types are the same numbers: 0 header, 1 release, 2 YouTube, 3 footer.
 * getItemCount is fixed at 4, so no other position is ever asked for.
 */
public class ADGangstaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "RecyclerView";
    /**
     * These constants double as adapter positions, so changing one means changing the matching
     * isPosition method too.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_RELEASE = 1;
    private static final int TYPE_YOUTUBE = 2;
    private static final int TYPE_FOOTER = 3;
    /**
     * These hold the holder from the most recent bind of each row, and the async callbacks write
     * into them. Each field is assigned just before its row's load starts, so it is already set
     * when the callback arrives.
     */
    private ReleaseHolder ReleaseRowHolder;
    private YouTubeHolder YouTubeRowHolder;
    private FooterHolder VKFeedRowHolder;
    /**
     * Created lazily by the first parse, then only appended to. Because each load runs once, each
     * list holds a single batch.
     */
    private ArrayList<ReleaseItem> adRelease;
    private ArrayList<YouTubeItem> YTVideo;
    private ArrayList<VKFeedItem> VKFeed;
    private Context mContext;
    /**
     * Set to 1 or 0 by LoadYouTube and LoadVKFeed, and read by every callback to decide whether to
     * log a failure.
     */
    private int asyncResult;
    private Animation pbFadeOut, rvFadeIn;

    /**
     * category and categoryLink are parallel arrays. A click on header list item i opens
     * categoryLink[i], so both must keep the same length and order.
     */
    String category[] = { "ВКонтакте", "YouTube", "Twitch", "Ficbook" };
    String categoryLink[] = { "https://vk.com/example_studio",
    "https://www.youtube.com/channel/UCexampleChannelId00000",
    "http://www.twitch.tv/example_streamer",
    "https://ficbook.net/fanfiction/rpf/example_group"};

    /**
     * The carousel page count is taken from this array's length, so the listener receives
     * positions 0 to 4.
     */
    int[] sampleImages = {R.drawable.ad_gangsta_1, R.drawable.ad_gangsta_2, R.drawable.ad_gangsta_3, R.drawable.ad_gangsta_4, R.drawable.ad_gangsta_5};
    /**
     * Each flag is cleared before its fetch starts, so binding the same row again after scrolling
     * back does not fetch a second time.
     */
    private Boolean youtubeLoad = true, vkLoad = true, adLoad = true;

    public ADGangstaAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_RELEASE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gangsta_body, parent, false);
            holder = new ReleaseHolder(v);
        } else if (viewType == TYPE_YOUTUBE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gangsta_body, parent, false);
            holder = new YouTubeHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gangsta_footer, parent, false);
            holder = new FooterHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gangsta_header, parent, false);
            holder = new HeaderHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both animations are loaded again on every bind. Each fetch callback then loads a fade-in
        // of its own, since an instance shared by two rows keeps only the last row's listener.
        pbFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_300);
        rvFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_300);

        // Each branch fills a row title and wires a click that leads to the fuller content, and
        // the three content rows also kick off their one-time fetch.
        if (holder instanceof ReleaseHolder) {
            ReleaseRowHolder = (ReleaseHolder) holder;
            ReleaseRowHolder.itemTitle.setText(R.string.last_releases);
            if(adLoad) {
                adLoad = false;
                // The request asks for page 1 of titles matching the dubbers value. LoadRelease
                // keeps at most the first five entries of whatever comes back.
                RequestParams params = new RequestParams();
                params.put("dubbers", "Студийная банда AD");
                params.put("page", 1);
                LoadRelease("http://api.example/method/titles.sf", params);
            }
            // Opens TitleList in place of the current fragment, with filter code 5 and the same
            // query string as the fetch. mContext must be a Main, or the cast throws
            // ClassCastException.
            ReleaseRowHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("filter", 5);
                    bundle.putString("query", "Студийная банда AD");
                    TitleList titleList = new TitleList();
                    titleList.setArguments(bundle);
                    ((Main) mContext).getSupportFragmentManager().beginTransaction().replace(R.id.frgmCont, titleList).commit();
                }
            });
        } else if (holder instanceof YouTubeHolder) {
            YouTubeRowHolder = (YouTubeHolder) holder;
            YouTubeRowHolder.itemTitle.setText(R.string.last_on_youtube);
            if (youtubeLoad) {
                youtubeLoad = false;
                // maxResults=5 caps the playlist page at five items. executeOnExecutor with the
                // thread pool lets this task run alongside the VK task rather than queued behind
                // it.
                new LoadYouTube().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=5&playlistId=UUexampleChannelId00000&key=YOUR_YOUTUBE_API_KEY");
            }
            YouTubeRowHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexampleChannelId00000")));
                }
            });
        } else if (holder instanceof HeaderHolder) {
            // The header is rebuilt on every bind: a new CategoryAdapter is created and the
            // carousel is reset each time.
            HeaderHolder VHheader = (HeaderHolder) holder;
            VHheader.carouselView.setPageCount(sampleImages.length);
            VHheader.carouselView.setImageListener(imageListener);

            // Casting mContext to Activity means the adapter must be constructed with an Activity
            // context.
            CategoryAdapter adapter = new CategoryAdapter((Activity) mContext, category);
            VHheader.list.setAdapter(adapter);
            VHheader.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes categoryLink directly; for example, position 1
                // opens the second link.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(categoryLink[position])));
                }
            });
        } else if (holder instanceof FooterHolder) {
            VKFeedRowHolder = (FooterHolder) holder;
            VKFeedRowHolder.itemTitle.setText(R.string.news_from_vk);
            if (vkLoad) {
                vkLoad = false;
                // count=5 and filter=owner limit the result to the five latest posts made by the
                // wall owner.
                new LoadVKFeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.vk.com/method/wall.get?owner_id=-10000000&count=5&filter=owner&v=5.52");
            }
            VKFeedRowHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/wall-10000000")));
                }
            });
        }
    }

    /**
     * Maps each carousel page to a drawable by index. For example, page 2 shows ad_gangsta_3.
     */
    ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            imageView.setImageResource(sampleImages[position]);
        }
    };

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else if (isPositionRelease(position))
            return TYPE_RELEASE;
        else if (isPositionYouTube(position))
            return TYPE_YOUTUBE;
        else if (isPositionFooter(position))
            return TYPE_FOOTER;

        throw new RuntimeException("there is no type that matches the type " +
                "make sure your using types correctly");
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionRelease(int position) {
        return position == 1;
    }

    private boolean isPositionYouTube(int position) {
        return position == 2;
    }

    private boolean isPositionFooter(int position) {
        return position == 3;
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    /**
     *
     * @param result JSON Feed
     */
    private void parseVKResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            JSONObject data = response.getJSONObject("response");
            JSONArray posts = data.optJSONArray("items");

            if (VKFeed == null) {
                VKFeed = new ArrayList<>();
            }

            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);

                String image = null;
                String videoImage = null;
                String videoUrl = null;
                Boolean repost = false;
                JSONArray attachments = post.optJSONArray("attachments");
                JSONArray reposts = post.optJSONArray("copy_history");
                // Only the first attachment can supply the photo. Video preview and link URL come
                // from a scan of all attachments, where a later match overwrites an earlier one.
                // Example: attachments [video, photo] give image null and videoImage from the
                // video. Attachments [photo, link, link] give the photo_604 image and the second
                // link's URL.
                if (attachments != null) {
                    try {
                        JSONObject attachment = attachments.optJSONObject(0);

                        if (attachment.optString("type").equals("photo")) {
                            JSONObject photo = attachment.getJSONObject("photo");
                            image = photo.getString("photo_604");
                        }
                        for (int item = 0; item < attachments.length(); item++ ) {
                            JSONObject attachmentsPosts = attachments.optJSONObject(item);
                            if (attachmentsPosts.optString("type").equals("video")) {
                                JSONObject video = attachmentsPosts.getJSONObject("video");
                                videoImage = video.getString("photo_800");
                            }
                            if (attachmentsPosts.optString("type").equals("link")) {
                                JSONObject link = attachmentsPosts.getJSONObject("link");
                                videoUrl = link.getString("url");
                            }
                        }
                    } catch (JSONException e) {
                        // Nothing
                    }
                }

                // Any copy_history array, even an empty one, marks the post as a repost.
                if (reposts != null) {
                    repost = true;
                }

                VKFeedItem item = new VKFeedItem();
                item.setId(post.optString("id"));
                item.setText(post.optString("text"));
                item.setDate(post.optString("date"));
                item.setImage(image);
                item.setVideoImage(videoImage);
                item.setVideoUrl(videoUrl);
                item.setRepost(repost);
                VKFeed.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param result JSON Feed
     */
    private void parseYouTubeResult(String result) {

        try {
            JSONObject response = new JSONObject(result);
            JSONArray posts = response.optJSONArray("items");

            if (YTVideo == null) {
                YTVideo = new ArrayList<>();
            }

            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);

                JSONObject snippet = post.getJSONObject("snippet");
                JSONObject images = snippet.getJSONObject("thumbnails");
                JSONObject medium = images.getJSONObject("medium");
                String thumbnail = medium.getString("url");
                JSONObject resourceID = snippet.getJSONObject("resourceId");
                String id = resourceID.getString("videoId");

                YouTubeItem item = new YouTubeItem();
                item.setId(id);
                item.setThumbnail(thumbnail);
                YTVideo.add(item);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts with URL encoding, allowing up to 6 retries and a 10000 ms timeout. The handler parses
     * the reply, then attaches a horizontal ReleaseAdapter to the release row.
     */
    public void LoadRelease(String url, RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setURLEncodingEnabled(true);
        client.setMaxRetriesAndTimeout(6, 10000);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Expects a "Response" object holding a "Data" array. The loop takes at most
                    // five entries: 12 entries give indexes 0 to 4, and 3 entries give three
                    // items.
                    JSONObject data = response.getJSONObject("Response");
                    JSONArray posts = data.optJSONArray("Data");

                    if (adRelease == null) {
                        adRelease = new ArrayList<>();
                    }

                    if (posts != null) {
                        for (int i = 0; i < 5 && i < posts.length(); i++) {
                            JSONObject post = posts.optJSONObject(i);

                            ReleaseItem item = new ReleaseItem();
                            item.setId(post.optString("ID"));
                            item.setThumbnail(post.optString("Poster"));
                            adRelease.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The nested list is made visible only when its fade-in ends, so it appears
                // together with the animation.
                rvFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_300);
                ReleaseRowHolder.recycler_view_list.startAnimation(rvFadeIn);
                rvFadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ReleaseRowHolder.recycler_view_list.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // The adapter is set even if parsing threw, showing whatever adRelease holds at
                // that point.
                ReleaseAdapter itemListDataAdapter = new ReleaseAdapter(mContext, adRelease);

                // Init recyclerview
                ReleaseRowHolder.recycler_view_list.setHasFixedSize(true);
                ReleaseRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                ReleaseRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

                // This handler never writes asyncResult, so the log depends on the value the
                // AsyncTasks last left there.
                if (asyncResult == 0) {
                    Log.e(TAG, "Failed to fetch data!");
                }
            }

            // On failure nothing is attached, and the release row keeps its inflated state without
            // an adapter.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * Fetches and parses the playlist on a background thread. onPostExecute then builds the
     * horizontal YouTube list on the main thread.
     */
    public class LoadYouTube extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Nothing
        }

        @Override
        protected Integer doInBackground(String... params) {
            String response;
            try {
                // The second element of the helper's result is used as the response body. A
                // NullPointerException anywhere in the fetch or the parse lands in the catch and
                // marks the load failed.
                String[] parsedResult = Helper.JSONParse(true, params[0], "GET", null);
                response = parsedResult[1];
                // asyncResult becomes 1 before parsing, so a JSONException handled inside
                // parseYouTubeResult still counts as success.
                asyncResult = 1;

                parseYouTubeResult(response);
            } catch (NullPointerException e) {
                asyncResult = 0;
            }
            return asyncResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs even when the fetch failed. In that case the adapter receives YTVideo as it
            // stands, possibly never created.
            rvFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_300);
            YouTubeRowHolder.recycler_view_list.startAnimation(rvFadeIn);
            rvFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    YouTubeRowHolder.recycler_view_list.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            YouTubeAdapter itemListDataAdapter = new YouTubeAdapter(mContext, YTVideo);

            // Init recyclerview
            YouTubeRowHolder.recycler_view_list.setHasFixedSize(true);
            YouTubeRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            YouTubeRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

            if (asyncResult == 0) {
                Log.e(TAG, "Failed to fetch data!");
            }
        }
    }

    /**
     * Same flow as LoadYouTube, but for the VK wall. The posts are shown in a vertical list.
     */
    public class LoadVKFeed extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Nothing
        }

        @Override
        protected Integer doInBackground(String... params) {
            String response;
            try {
                String[] parsedResult = Helper.JSONParse(true, params[0], "GET", null);
                response = parsedResult[1];
                // As in LoadYouTube, success is recorded before parsing. Only a
                // NullPointerException turns it into 0.
                asyncResult = 1;
                parseVKResult(response);
            } catch (NullPointerException e) {
                asyncResult = 0;
            }
            return asyncResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            rvFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_300);
            VKFeedRowHolder.recycler_view_list.startAnimation(rvFadeIn);
            rvFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    VKFeedRowHolder.recycler_view_list.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            VKFeedAdapter itemListDataAdapter = new VKFeedAdapter(mContext, VKFeed);

            // Init recyclerview
            VKFeedRowHolder.recycler_view_list.setHasFixedSize(true);
            // With no orientation given, LinearLayoutManager lays posts out vertically, unlike the
            // two horizontal rows above.
            VKFeedRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext));
            VKFeedRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

            if (asyncResult == 0) {
                Log.e(TAG, "Failed to fetch data!");
            }
        }
    }


    /**
     * Binds the body layout's views by id. YouTubeHolder and FooterHolder look up the same ids, so
     * all three layouts must provide relativeLayout, itemTitle, recycler_view_list and
     * progressBar.
     */
    class ReleaseHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout layout;
        protected MediumTextView itemTitle;
        protected RecyclerView recycler_view_list;
        protected ProgressBar progressBar;

        public ReleaseHolder(View view) {
            super(view);
            this.layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            this.itemTitle = (MediumTextView) view.findViewById(R.id.itemTitle);
            this.recycler_view_list = (RecyclerView)  view.findViewById(R.id.recycler_view_list);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Same view lookups as ReleaseHolder. It is a separate class so that onBindViewHolder can pick
     * the YouTube branch with instanceof.
     */
    class YouTubeHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout layout;
        protected MediumTextView itemTitle;
        protected RecyclerView recycler_view_list;
        protected ProgressBar progressBar;

        public YouTubeHolder(View view) {
            super(view);
            this.layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            this.itemTitle = (MediumTextView) view.findViewById(R.id.itemTitle);
            this.recycler_view_list = (RecyclerView)  view.findViewById(R.id.recycler_view_list);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Used for the VK row in the footer layout. Its distinct class lets instanceof route binding
     * to the VK branch.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout layout;
        protected MediumTextView itemTitle;
        protected RecyclerView recycler_view_list;
        protected ProgressBar progressBar;

        public FooterHolder(View view) {
            super(view);
            this.layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            this.itemTitle = (MediumTextView) view.findViewById(R.id.itemTitle);
            this.recycler_view_list = (RecyclerView)  view.findViewById(R.id.recycler_view_list);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holds the carousel and the horizontal list of link categories from the header layout.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        CarouselView carouselView;
        TwoWayView list;

        public HeaderHolder(View view) {
            super(view);
            this.carouselView = (CarouselView) view.findViewById(R.id.carouselView);
            this.list = (TwoWayView) view.findViewById(R.id.list);
        }
    }
}
