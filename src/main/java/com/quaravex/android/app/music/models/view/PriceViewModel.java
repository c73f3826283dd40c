package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.config.constants.AppConstants;
import app.common.StringUtils;

import com.quaravex.android.app.music.communication.response.item.PriceItem;

/**
 * PriceModel class used to model the price view data.
 */
public class PriceViewModel extends AbstractViewModel {

	/** Price. */
	private String price;
	/** Price type. */
	private PriceType priceType;

	/**
	 * Parcelable creator - called when reading parcelable.
	 */
	public static final Parcelable.Creator<PriceViewModel> CREATOR = new Parcelable.Creator<PriceViewModel>() {
		@Override
		public PriceViewModel createFromParcel(Parcel source) {
			return new PriceViewModel(source);
		}
		@Override
		public PriceViewModel[] newArray(int size) {
			return new PriceViewModel[size];
		}
	};

	/**
	 * @return The price.
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @return The priceType.
	 */
	public PriceType getPriceType() {
		return priceType;
	}

	@Override
	public void readFromParcel(Parcel src) {
		// The read order must match writeToParcel: type first, then price. A null type is written
		// as a null string and comes back as null.
		priceType = PriceType.resolveFromValue(src.readString());
		price = src.readString();
	}

	/**
	 * @param price The price to set.
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @param priceType The priceType to set.
	 */
	public void setPriceType(PriceType priceType) {
		this.priceType = priceType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(priceType == null ? null : priceType.toString());
		dest.writeString(price);
	}

    /*
     * Constructors
     */
	/**
	 * Default constructor.
	 */
	public PriceViewModel() {
	}

	/**
	 * Secondary constructor. Initializes data before usage.
	 *
	 * @param priceItem
	 *            - data to be parsed.
	 */
	public PriceViewModel(PriceItem priceItem) {
		// getPrice() is trimmed without a null check, so a price item with no price throws
		// NullPointerException. The trimmed value is then formatted with AppConstants.locale.
		this.priceType = PriceType.resolveFromValue(priceItem.getPriceType());
		this.price = StringUtils.formatPrice(priceItem.getPrice().trim(), AppConstants.locale);
	}

	/**
	 * Secondary constructor. Initializes data before usage.
	 * @param src - parcel to read the data from.
	 */
	private PriceViewModel(Parcel src) {
		readFromParcel(src);
	}
}
