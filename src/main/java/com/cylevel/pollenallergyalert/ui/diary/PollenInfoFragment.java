/*
 * Loads details for one pollen, taken from the host activity's intent, on a background task, then
 * fills in the title, the allergenicity text, an HTML description with inline images and a pager
 * of images. onActivityCreated reads the intent and cache directories, starts PollenLoadTask and
 * sets up a square image pager. The task fetches through PollenInfoService and parses the
 * description with PollenImageGetter, so inline images download off the main thread; on completion
 * it stores the result in pollenInfo. PollenImagePagerAdapter reads pollenInfo for its page count
 * and image addresses, so the pager stays empty until the task finishes.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.image.ImageLoader;
import com.cylevel.pollenallergyalert.model.Ad;
import com.cylevel.pollenallergyalert.model.DayDetail;
import com.cylevel.pollenallergyalert.model.Download;
import com.cylevel.pollenallergyalert.service.PollenInfoService;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;
import com.cylevel.pollenallergyalert.ui.util.WebImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.net.URI;

/**
 * Shows the description and images of the pollen passed in the "pollen" intent extra.
 */
public class PollenInfoFragment extends ActionFragment {
    /**
     * Intent extra key; its value must be a DayDetail.
     */
    public static final String EXTRA_POLLEN = "pollen";

    private static final String TAG = "PollenInfoFragment";


    /**
     * Null until PollenLoadTask succeeds; the image adapter reads it directly, so a failed load
     * leaves the pager empty.
     */
    public Ad pollenInfo;

    // from the activity's intent
    private DayDetail pollen;

    // Cache directories
    private File cacheDir;
    /**
     * cacheDir is passed to PollenInfoService.fetch, while imageCacheDir backs every image
     * Download in this class, both inline and in the pager.
     */
    private File imageCacheDir;

    // Views
    private View progressBar;
    private View contentView;
    private TextView allergenicityView;
    private TextView descriptionView;


    private ViewPager pager;
    private PollenImagePagerAdapter imagesAdapter;
    private CirclePageIndicator indicator;
    private PollenImageGetter imageGetter;

    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity's intent must carry a DayDetail under EXTRA_POLLEN, because
        // pollen.getName() is used right away.
        pollen = (DayDetail) getActivity().getIntent().getSerializableExtra(EXTRA_POLLEN);
        cacheDir = AppSettings.getGenusDir(getActivity());
        imageCacheDir = AppSettings.getImageDir(getActivity());

        // Placeholder title, replaced by result.getCommonName() once the load finishes.
        setActionBarTitle(pollen.getName());

        // Starting the task before the adapter exists works because onPostExecute is posted to the
        // main thread and cannot run until this method returns, so imagesAdapter is set by then.
        loadPollenInfo();

        // Square image pager, 45% of the screen width
        double wd = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        // Example: a display 1080 px wide gives a pager of 486 px by 486 px.
        int layWidth =  (int) (0.45 * wd);
        pager.setLayoutParams(new LinearLayout.LayoutParams(layWidth,layWidth));

        imagesAdapter = new PollenImagePagerAdapter(getActivity());
        pager.setAdapter(imagesAdapter);

        indicator.setViewPager(pager);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here, before onActivityCreated starts the task that parses with it.
        imageGetter = new PollenImageGetter();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pollen_info, container, false);

        // Progress
        progressBar = view.findViewById(R.id.progress_bar);
        contentView = view.findViewById(R.id.content);
        // Images
        pager = view.findViewById(R.id.pager);
        indicator = view.findViewById(R.id.indicator);
        // Description labels
        allergenicityView = view.findViewById(R.id.allergenicity);
        descriptionView = view.findViewById(R.id.description);



        return view;
    }


    private void loadPollenInfo() {
        new PollenLoadTask().execute();
    }

    private class PollenLoadTask extends AsyncTask<Void, Void, Ad> {
        /**
         * Parsed on the worker thread together with the fetch and handed to the main thread
         * through this field.
         */
        Spanned description = null;
        private Exception error;

        @Override
        protected Ad doInBackground(Void... params) {
            Ad result = null;
            try {
                result = new PollenInfoService().fetch(pollen, cacheDir);

                // Html.fromHtml calls imageGetter for each inline image, so those downloads happen
                // here on the worker thread rather than when the text is shown.
                description = Html.fromHtml(result.getDescription(), imageGetter, null);
            }catch(Exception ex){
                // A failed fetch leaves the result null and is shown to the user after the load.
                Log.e(getClass().getName(), ex.toString());
                error = ex;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // The content is hidden, not cleared, while loading.
            contentView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Ad result) {
            // Skips all updates if the fragment was detached during the load.
            if(!isAdded()){
                return;
            }
            contentView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null){
                setActionBarTitle(result.getCommonName());
                allergenicityView.setText(result.getAllergenicity());
                // If setting the parsed text fails, the raw description string is shown instead.
                try {
                    descriptionView.setText(description);
                    descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                }catch(Exception ex){
                    Log.e(getClass().getName(),ex.toString());
                    descriptionView.setText(result.getDescription());
                }
                pollenInfo = result;
                // The adapter's count depends on pollenInfo, so pollenInfo must be assigned before
                // this notify.
                imagesAdapter.notifyDataSetChanged();
            } else if (error != null) {
                handleError(error);
            }

        }
    }


    /**
     * A failure to load an image is logged and yields a null drawable for that image instead of
     * aborting the whole description.
     */
    private class PollenImageGetter implements Html.ImageGetter{
        @Override
        public Drawable getDrawable(String source) {
            Drawable result = null;
            // A malformed source throws outside the try block; the exception reaches Html.fromHtml
            // and is caught in doInBackground.
            URI src = URI.create(source);
            Download download = new Download(src, imageCacheDir);
            try{
                Bitmap bitmap = ImageLoader.loadBitmap(download);
                result = new BitmapDrawable(getResources(), bitmap);
                // Bounds are set to the bitmap's own size; a drawable without bounds would take no
                // space in the text.
                result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
            }catch(Exception ex){
                Log.e(getClass().getName(),ex.toString());
            }
            return result;
        }
    }



    private class PollenImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        private PollenImagePagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        // ViewPager

        @Override
        public void destroyItem(View container, int position, Object obj) {
            ((ViewPager) container).removeView((View) obj);
        }

        @Override
        public int getCount() {
            // Zero pages while pollenInfo or its URI list is null.
            return(pollenInfo == null || pollenInfo.getUris() == null ? 0 : pollenInfo.getUris().size() );
        }



        @Override
        public Object instantiateItem(View container, int position) {
            // Puts view
            WebImageView imgView = (WebImageView) inflater.inflate(R.layout.view_pollen_image, null);

            URI uri = pollenInfo.getUris().get(position);
            Download download = new Download(uri, imageCacheDir);

            imgView.setCornersRadius(50);
            // Loads through the same image cache directory as the description's inline images.
            imgView.load(download);

            ((ViewPager) container).addView(imgView, 0);
            return imgView;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }
}
