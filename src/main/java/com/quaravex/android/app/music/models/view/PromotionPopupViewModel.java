/*
 * Holds the settings of a promotion popup, built either by parseJSON from a JSON object or
 * restored from a Parcel through CREATOR. parseJSON reads each key with the throwing getters of
 * org.json, so a missing or mistyped key ends with a JSONException rather than an unset field. The
 * two validity strings become epoch milliseconds through dateTimeStringToLong. writeToParcel and
 * readFromParcel must list the fields in the same order. Fields stay null until set, since the
 * no-argument constructor assigns nothing.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.url.UrlUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPopupViewModel extends AbstractViewModel
{
    /**
     * Key names that parseJSON looks up in the JSON object, one per field.
     */
    public static final String JSON_PROMOTION_ID = "promotion_id";
    public static final String JSON_PROMOTION_NAME = "promotion_name";
    public static final String JSON_SUBSCRIPTION_ID = "subscription_id";
    public static final String JSON_IMAGE_URL = "image_url";
    public static final String JSON_VALID_FROM = "valid_from";
    public static final String JSON_VALID_TO = "valid_to";
    public static final String JSON_ENABLED = "enabled";
    public static final String JSON_NEGATIVE_BUTTON = "negative_button";
    public static final String JSON_POSITIVE_BUTTON = "positive_button";
    public static final String JSON_SCREEN_CHANGE_COUNT = "screen_change_count";
    public static final String JSON_REFFERER = "referrer";

    private String promotionId;
    private String promotionName;
    private Integer subscriptionId;
    private String imageUrl;
    /**
     * Epoch milliseconds from dateTimeStringToLong, or 0 when the text could not be parsed; null
     * only before a setter runs.
     */
    private Long validFrom;
    private Long validTo;
    private Boolean enabled;
    private String negativeButton;
    private String positiveButton;
    private Integer screenChangeCount;
    private String referrer;

    /**
     * Parcelable creator - called when reading parcelable.
     */
    public static final Parcelable.Creator<PromotionPopupViewModel> CREATOR = new Parcelable.Creator<PromotionPopupViewModel>()
    {
        @Override
        public PromotionPopupViewModel createFromParcel(Parcel source)
        {
            return new PromotionPopupViewModel(source);
        }

        @Override
        public PromotionPopupViewModel[] newArray(int size)
        {
            return new PromotionPopupViewModel[size];
        }
    };

    /**
     * Converts a timestamp with milliseconds and an offset to epoch milliseconds, returning 0
     * instead of throwing when the text does not match the pattern.
     */
    private long dateTimeStringToLong(String dateTimeString)
    {
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.GERMANY);
        // The Z pattern letter expects a numeric offset such as +0000, not a literal UTC marker,
        // so a trailing Z is rewritten: "...:00.000Z" becomes "...:00.000+0000". Only a Z at the
        // very end is replaced.
        dateTimeString = dateTimeString.replaceAll("Z$", "+0000");
        try
        {
            Date stringToDate = dateFormat.parse(dateTimeString);
            // The Calendar round trip yields the same instant as stringToDate.getTime().
            Calendar dateFromString = Calendar.getInstance();
            dateFromString.setTime(stringToDate);
            return dateFromString.getTimeInMillis();
        }
        catch (ParseException e)
        {
            // 0 is the failure value, so an unparseable date cannot be told apart from the epoch
            // itself.
            return 0;
        }
    }

    public PromotionPopupViewModel()
    {
    }

    /**
     * When jsonObject is null, returns an empty model with every field null instead of throwing.
     */
    public static PromotionPopupViewModel parseJSON(JSONObject jsonObject) throws JSONException
    {
        PromotionPopupViewModel promotionPopupViewModel = new PromotionPopupViewModel();
        if (jsonObject != null)
        {
            promotionPopupViewModel.setPromotionId(jsonObject.getString(JSON_PROMOTION_ID));
            promotionPopupViewModel.setPromotionName(jsonObject.getString(JSON_PROMOTION_NAME));
            promotionPopupViewModel.setSubscriptionId(jsonObject.getInt(JSON_SUBSCRIPTION_ID));
            promotionPopupViewModel.setImageUrl(jsonObject.getString(JSON_IMAGE_URL));
            // Must follow setImageUrl, because it rewrites whatever imageUrl holds at that moment
            // through UrlUtil.ensureHttpPrefix.
            promotionPopupViewModel.updateImageURLWithSchema();
            // A date string that fails to parse is stored as 0, not null, so a null check does not
            // reveal a bad date.
            promotionPopupViewModel.setValidFrom(promotionPopupViewModel.dateTimeStringToLong(jsonObject.getString(JSON_VALID_FROM)));
            promotionPopupViewModel.setValidTo(promotionPopupViewModel.dateTimeStringToLong(jsonObject.getString(JSON_VALID_TO)));
            promotionPopupViewModel.setEnabled(jsonObject.getBoolean(JSON_ENABLED));
            promotionPopupViewModel.setNegativeButton(jsonObject.getString(JSON_NEGATIVE_BUTTON));
            promotionPopupViewModel.setPositiveButton(jsonObject.getString(JSON_POSITIVE_BUTTON));
            promotionPopupViewModel.setScreenChangeCount(jsonObject.getInt(JSON_SCREEN_CHANGE_COUNT));
            promotionPopupViewModel.setReferrer(jsonObject.getString(JSON_REFFERER));
        }
        return promotionPopupViewModel;
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getNegativeButton()
    {
        return negativeButton;
    }

    public String getPositiveButton()
    {
        return positiveButton;
    }

    public String getPromotionId()
    {
        return promotionId;
    }

    public String getPromotionName()
    {
        return promotionName;
    }

    public String getReferrer()
    {
        return referrer;
    }

    public Integer getScreenChangeCount()
    {
        return screenChangeCount;
    }

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }

    public Long getValidFrom()
    {
        return validFrom;
    }

    public Long getValidTo()
    {
        return validTo;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding a field means
     * changing both in step, or every later field is read from the wrong slot.
     */
    @Override
    public void readFromParcel(Parcel src)
    {
        promotionId = src.readString();
        promotionName = src.readString();
        // The boxed fields travel as values, so a null comes back as null.
        subscriptionId = (Integer) src.readValue(Integer.class.getClassLoader());
        imageUrl = src.readString();
        validFrom = (Long) src.readValue(Long.class.getClassLoader());
        validTo = (Long) src.readValue(Long.class.getClassLoader());
        enabled = (Boolean) src.readValue(Boolean.class.getClassLoader());
        negativeButton = src.readString();
        positiveButton = src.readString();
        screenChangeCount = (Integer) src.readValue(Integer.class.getClassLoader());
        referrer = src.readString();
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public void setNegativeButton(String negativeButton)
    {
        this.negativeButton = negativeButton;
    }

    public void setPositiveButton(String positiveButton)
    {
        this.positiveButton = positiveButton;
    }

    public void setPromotionId(String promotionId)
    {
        this.promotionId = promotionId;
    }

    public void setPromotionName(String promotionName)
    {
        this.promotionName = promotionName;
    }

    public void setReferrer(String referrer)
    {
        this.referrer = referrer;
    }

    public void setScreenChangeCount(Integer screenChangeCount)
    {
        this.screenChangeCount = screenChangeCount;
    }

    public void setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
    }

    public void setValidFrom(Long validFrom)
    {
        this.validFrom = validFrom;
    }

    public void setValidTo(Long validTo)
    {
        this.validTo = validTo;
    }

    /**
     * parseJSON calls this right after setting the URL, while setImageUrl alone stores the value
     * unchanged.
     */
    public void updateImageURLWithSchema()
    {
        this.imageUrl = UrlUtil.ensureHttpPrefix(imageUrl);
    }

    /**
     * The boxed fields are written as values, so a null subscriptionId, date, enabled or
     * screenChangeCount (as from the default constructor or parsed from null JSON) is kept.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(promotionId);
        dest.writeString(promotionName);
        dest.writeValue(subscriptionId);
        dest.writeString(imageUrl);
        dest.writeValue(validFrom);
        dest.writeValue(validTo);
        dest.writeValue(enabled);
        dest.writeString(negativeButton);
        dest.writeString(positiveButton);
        dest.writeValue(screenChangeCount);
        dest.writeString(referrer);
    }

    /**
     * Used by CREATOR; all restoring is done by readFromParcel.
     */
    public PromotionPopupViewModel(Parcel src)
    {
        readFromParcel(src);
    }
}
