package com.quaravex.android.app.music.models.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.music.communication.response.SubscriptionResponse;
import com.quaravex.android.app.music.communication.response.item.PriceItem;

/**
 * SubscriptionModel class used to model the subscription view data.
 */
public class SubscriptionViewModel extends ArticleViewModel {

	/** Subscription active. */
	private boolean active;
	/** Subscription description. */
	private String description;
	/** Subscription duration. */
	private int duration;
	/** Subscription durationLabel. */
	private String durationLabel;
	/** Subscription durationUnit. */
	private DurationUnit durationUnit;
	/** Subscription expiryDate. */
	private long expiryDate;
	/** Subscription name. */
	private String name;
	/** Subscription remainingCredits. */
	private int remainingCredits;
	/** Define if the subscription is cancelable. */
	private boolean cancellable;
	/** Subscription purchaseId. */
	private long purchaseId;

	/**
	 * Parcelable creator - called when reading parcelable.
	 */
	public static final Parcelable.Creator<SubscriptionViewModel> CREATOR = new Parcelable.Creator<SubscriptionViewModel>() {
		@Override
		public SubscriptionViewModel createFromParcel(Parcel source) {
			return new SubscriptionViewModel(source);
		}
		@Override
		public SubscriptionViewModel[] newArray(int size) {
			return new SubscriptionViewModel[size];
		}
	};

	/**
	 * The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * The duration.
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * The durationLabel.
	 */
	public String getDurationLabel() {
		return durationLabel;
	}

	/**
	 * The durationUnit.
	 */
	public DurationUnit getDurationUnit() {
		return durationUnit;
	}

	/**
	 * The expiryDate.
	 */
	public long getExpiryDate() {
		return expiryDate;
	}

	/**
	 * The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The purchaseId.
	 */
	public long getPurchaseId() {
		return purchaseId;
	}

	/**
	 * The remainingCredits.
	 */
	public int getRemainingCredits() {
		return remainingCredits;
	}

	/**
	 * Gets whether the subscription is active.
	 *
	 * @return boolean - If true, the subscription is active, if false, it isn't.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Returns whether this subscription is cancellable or not.
	 *
	 * @return boolean - If true, this subscription is cancellable, otherwise false.
	 */
	public boolean isCancellable() {
		return cancellable;
	}

	@Override
	public void readFromParcel(Parcel src) {
		// The read order must match writeToParcel field for field. The two booleans each take one
		// byte.
		this.id = src.readLong();
		this.active = src.readByte() != 0;
		this.name = src.readString();
		this.description = src.readString();
		this.price = src.readParcelable(PriceViewModel.class.getClassLoader());
		this.expiryDate = src.readLong();
		this.remainingCredits = src.readInt();
		this.duration = src.readInt();
		// A null or unknown unit comes back as null. toDurationText then returns null for that
		// subscription.
		this.durationUnit = DurationUnit.resolveFromValue(src.readString());
		this.durationLabel = src.readString();
		this.cancellable = src.readByte() != 0;
		this.purchaseId = src.readLong();
	}

	/**
	 * @param active The active to set.
	 */
	public void setActive(boolean active) {
		this.active =  active;
	}

	/**
	 * Sets whether this subscription is cancelable or not.
	 *
	 * @param cancellable Subscription is cancellable.
	 */
	public void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param duration The duration to set.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * @param durationLabel The durationLabel to set.
	 */
	public void setDurationLabel(String durationLabel) {
		this.durationLabel = durationLabel;
	}

	/**
	 * @param durationUnit The durationUnit to set.
	 */
	public void setDurationUnit(DurationUnit durationUnit) {
		this.durationUnit = durationUnit;
	}

	/**
	 * @param expiryDate The expiryDate to set.
	 */
	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param purchaseId The purchaseId to set.
	 */
	public void setPurchaseId(long purchaseId) {
		this.purchaseId = purchaseId;
	}

	/**
	 * @param remainingCredits The remainingCredits to set.
	 */
	public void setRemainingCredits(int remainingCredits) {
		this.remainingCredits = remainingCredits;
	}

	/**
	 * @param context - The context used to provide locale and translate the result.
	 * @return Converted String which represents valid duration time period for this subscription.
	 */
	public String toDurationText(Context context) {
		// A null unit yields null instead of text, so callers must handle a missing duration text.
		if (durationUnit != null) {
			Resources res = context.getResources();
			// duration both picks the plural form and fills the format placeholder; for example, 3
			// selects the "other" form in English and inserts 3.
			return res.getQuantityString(durationUnit.getLocalizedNameResId(), duration, duration);
		}
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeByte((byte) (this.active ? 1 : 0));
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeParcelable(this.price, flags);
		dest.writeLong(this.expiryDate);
		dest.writeInt(this.remainingCredits);
		dest.writeInt(this.duration);
		// A null unit is written as a null string, which readFromParcel passes back to
		// DurationUnit.resolveFromValue.
		dest.writeString(this.durationUnit == null ? null : this.durationUnit.toString());
		dest.writeString(this.durationLabel);
		dest.writeByte((byte) (this.cancellable ? 1 : 0));
		dest.writeLong(this.purchaseId);
	}

	/*
	 * Constructors
	 */
	/**
	 * Default constructor.
	 */
	public SubscriptionViewModel() {
	}

	/**
	 * Secondary constructor. Initializes data before usage.
	 *
	 * @param response - data to be parsed.
	 */
	public SubscriptionViewModel(SubscriptionResponse response) {
		this.id = response.getId();
		this.active = response.isActive();

		PriceItem priceItem = response.getPrice();
		// price keeps its inherited default when the response has no price item.
		if(priceItem != null){
			this.price = new PriceViewModel(priceItem);
		}

		this.remainingCredits = response.getRemainingCredit();
		this.duration = response.getDuration();
		this.durationUnit = DurationUnit.resolveFromValue(response.getDurationUnit());
		this.durationLabel = response.getDurationLabel();
		this.description = response.getDescription();
		this.expiryDate = response.getExpiryDate();
		// The name is taken from the response's package name, not from a separate name field.
		this.name = response.getPackageName();
		this.cancellable = response.isCancellable();
		this.purchaseId = response.getPurchaseId();
	}

	/**
	 * Secondary constructor. Initializes data before usage.
	 * @param src - parcel to read the data from.
	 */
	private SubscriptionViewModel(Parcel src) {
		readFromParcel(src);
	}
}
