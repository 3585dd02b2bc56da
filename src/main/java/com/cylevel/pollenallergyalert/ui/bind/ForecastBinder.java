package com.cylevel.pollenallergyalert.ui.bind;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.model.DayDetail;
import com.cylevel.pollenallergyalert.model.Forecast;
import com.cylevel.pollenallergyalert.model.PollenDay;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;
import com.cylevel.pollenallergyalert.ui.diary.PollenInfoFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ForecastBinder extends ViewHelper {
    /**
     * SimpleDateFormat keeps mutable state, so these shared instances must only be used from one
     * thread, such as the UI thread. "EEEE M/d" gives the full weekday name and the unpadded month
     * and day, e.g. "Tuesday 4/7", in the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEEE M/d");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");

    /**
     * The label is the forecast date plus dayOffset days, e.g. a Monday forecast with offset 2
     * shows "Wednesday". The same offset then selects the pollen day.
     */
    public static void bindDay(Context context, final View v, Forecast forecast, int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(forecast.getDate());
        cal.add(Calendar.DATE, dayOffset);
        setText(v, R.id.label_day, weekdayFormat.format(cal.getTime()));

        bindDetails(context, v, forecast, dayOffset);
    }

    /**
     * Gets the ID of the string resource for the given allergy index level.
     * @param level The allergy level.
     * @return The resource ID.
     */
    public static int getAllergyLabel(float level) {
        // Bands are 2.4 wide and include their upper bound: 2.4 is low, 2.41 is low-medium.
        // Negative values fall in low and anything above 9.6 in high. getAllergyGaugeDrawable uses
        // the same cut points, so change both together.
        if (level <= 2.4f) {
            return R.string.label_allergy_low;
        } else if (level <= 4.8f) {
            return R.string.label_allergy_low_medium;
        } else if (level <= 7.2f) {
            return R.string.label_allergy_medium;
        } else if (level <= 9.6f) {
            return R.string.label_allergy_medium_high;
        } else {
            return R.string.label_allergy_high;
        }
    }

    /**
     * Gets the ID of the drawable resource for the given pollen category.
     * @param pollenType The pollen type.
     * @return The resource ID.
     */
    public static int getPollenIcon(String pollenType) {
        // Matching ignores case, with a fixed locale so the device language cannot change the
        // upper-casing. Null or unknown types get the "none" icon.
        if (pollenType != null) {
            pollenType = pollenType.toUpperCase(Locale.US);
            if ("RAGWEED".equals(pollenType)) {
                return R.drawable.bg_pollen_ragweed;
            } else if ("TREE".equals(pollenType)) {
                return R.drawable.bg_pollen_tree;
            } else if ("GRASS".equals(pollenType)) {
                return R.drawable.bg_pollen_grass;
            }
        }
        return R.drawable.bg_pollen_none;
    }

    public static void bindToday(final Context context, ViewGroup parent, View v, Forecast forecast) {
        // Index 0 is the forecast's own date.
        PollenDay todayForecast = forecast.pollenAt(0);
        setText(v, R.id.today_label, dayDateFormat.format(forecast.getDate()));
        setText(v, R.id.humidity_label, String.format(context.getString(R.string.label_humidity),
                todayForecast.getHumidity()));
        setText(v, R.id.wind_label, String.format(context.getString(R.string.label_wind),
                todayForecast.getWindSpeed(), forecast.getWindUnit()));

        ViewGroup detailContainer = v.findViewById(R.id.pollen_label);
        // Cleared first so that binding again does not append a second set of links.
        detailContainer.removeAllViews();
        for (Integer key : forecast.getDetails().keySet()) {
            final DayDetail detail = forecast.detailAt(key);
            final String pollenDetailText = detail.getName();
            // An entry at key 0 is always shown, even when its name is "None". Any later "None"
            // ends the loop, so entries after it in iteration order are not shown.
            if (key > 0 && "None".equals(pollenDetailText)) {
                break;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against parent for its layout params but not attached. The view is added to
            // detailContainer below.
            TextView pollenTypeLabel = (TextView) inflater.inflate(R.layout.view_pollen_link, parent, false);
            SpannableString spanned = new SpannableString(pollenDetailText);
            spanned.setSpan(new UnderlineSpan(), 0 ,spanned.length(), 0);
            pollenTypeLabel.setText(spanned);
            // Only an entry at key 0 can reach here with "None". It is shown underlined but does
            // nothing when tapped.
            if (!"None".equals(pollenDetailText)) {
                pollenTypeLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ModalActivity.class);
                        intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_POLLEN_INFO);
                        intent.putExtra(PollenInfoFragment.EXTRA_POLLEN, detail);
                        context.startActivity(intent);
                    }
                });
            }
            detailContainer.addView(pollenTypeLabel);
        }
        bindDetails(context, v, forecast, 0);
    }

    /**
     * Same bands as getAllergyLabel: 2.4 maps to low and 9.61 to high.
     */
    private static int getAllergyGaugeDrawable(float value) {
        if (value <= 2.4f) {
            return R.drawable.bg_allergy_gauge_low;
        } else if (value <= 4.8f) {
            return R.drawable.bg_allergy_gauge_lowmed;
        } else if (value <= 7.2f) {
            return R.drawable.bg_allergy_gauge_med;
        } else if (value <= 9.6f) {
            return R.drawable.bg_allergy_gauge_medhigh;
        } else {
            return R.drawable.bg_allergy_gauge_high;
        }
    }

    /**
     * Gets the resource ID, for the given conditions icon code.
     * @param iconCode The code.
     * @return The resource ID; the partly sunny image if no match is found.
     */
    private static int getWeatherIcon(String iconCode) {
        // A null or unknown code gets the same image as "c".
        if("c".equals(iconCode)) {
            return R.drawable.ic_weather_partly_sunny;
        } else if("m/pc".equals(iconCode)) {
            return R.drawable.ic_weather_cloudy;
        } else if("cl".equals(iconCode)
                || "s".equals(iconCode)) {
            return R.drawable.ic_weather_sunny;
        } else if("w".equals(iconCode)) {
            return R.drawable.ic_weather_windy;
        } else if("r".equals(iconCode)) {
            return R.drawable.ic_weather_rain;
        } else if("rs".equals(iconCode)) {
            return R.drawable.ic_weather_snow_rain;
        } else if("t".equals(iconCode)) {
            return R.drawable.ic_weather_thunderstorm;
        } else if("sn".equals(iconCode)
            || "sf".equals(iconCode)) {
            return R.drawable.ic_weather_snow;
        } else if("i".equals(iconCode)) {
            return R.drawable.ic_weather_icy;
        } else {
            return R.drawable.ic_weather_partly_sunny;
        }
    }

    /**
     * Sets the data for the day detail view.
     * @param view The detail view.
     * @param forecast The forecast.
     * @param offset The number of days from the current date for which to get the forecast.
     */
    private static void bindDetails(Context context, View view, Forecast forecast, int offset) {
        // offset is a day index into the forecast; bindToday passes 0.
        PollenDay day = forecast.pollenAt(offset);

        setText(view, R.id.allergy_index_label,
                Float.toString(day.getOverallIndex()));
        setTextResource(view, R.id.allergy_level_label,
                getAllergyLabel(day.getOverallIndex()));
        // The gauge must exist in every layout bound here. Unlike the ViewHelper setters, a
        // missing gauge is not skipped.
        ProgressBar gauge = view.findViewById(R.id.allergy_index_gauge);
        // A newly set Drawable starts with empty bounds and would not be drawn until the next
        // layout. Copying the old bounds keeps the gauge visible at once.
        Rect origBounds = gauge.getProgressDrawable().getBounds();
        gauge.setProgressDrawable(context.getResources().getDrawable(
                ForecastBinder.getAllergyGaugeDrawable(day.getOverallIndex())));
        gauge.getProgressDrawable().setBounds(origBounds);
        // The index is scaled by 10 and rounded, e.g. 7.25 becomes progress 73.
        gauge.setProgress(Math.round(day.getOverallIndex() * 10.0F));
        setImageResource(view, R.id.weather_conditions_icon,
                ForecastBinder.getWeatherIcon(day.getWeatherCondition()));
        setText(view, R.id.temperature_high_label,
                String.format(context.getString(R.string.label_temperature),
                      day.getHighTemperature(), forecast.getTemperatureUnit()));
        setText(view, R.id.temperature_low_label,
                        String.format(context.getString(R.string.label_temperature),
                                day.getLowTemperature(), forecast.getTemperatureUnit()));
        setText(view, R.id.precipitation_label,
                String.format(context.getString(R.string.label_pop), day.getPrecipitationChance()));
    }

}
