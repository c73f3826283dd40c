package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.config.constants.AppConstants;
import app.log.AppLogger;
import app.util.text.TextUtil;
import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;
import com.quaravex.android.app.music.communication.response.item.PriceItem;

import de.o2.android.app.music.R;

import java.text.ParseException;

/**
 * PaymentOptionModel class used to model the payment option view data.
 */
public class PaymentOptionViewModel extends ArticleViewModel
{
	private static final String DURATION_UNIT_UNKNOWN = "UNKNOWN";
	/** PaymentOption campaign identifier. */
	private String campaignId;
	/** PaymentOption amount. */
	private int amount;
	/** PaymentOption duration units. */
	private String durationUnit;
	/** PaymentOption duration value while using duration in units. */
	private int durationValue;
	/** PaymentOption expiry date/time. */
	private long expiryDate;
	/** PaymentOption initial credits. */
	private int initialCredits;
	/** PaymentOption remaining credits. */
	private int remainingCredits;
	/** PaymentOption purchase identifier. */
	private String purchaseId;
	/** PaymentOption option identifier. */
	private String optionId;
	/** PaymentOption name. */
	private String name;
	/** PaymentOption description. */
	private String description;
	/** PaymentOption purchase type. */
	private PurchaseType purchaseType;
	/** PaymentOption packet image. */
	private String packetImg;
	/**
	 * Package Id to differentiate between Bundle vs. Single purchase.
	 * String
	 */
	private String packageId;

	/**
	 * Well-known string representing the package id for a single purchase option.
	 */
	private static final String PACKAGE_ID_SINGLE_PURCHASE = "SINGLE_PURCHASE";

	/**
	 * Parcelable creator - called when reading parcelable.
	 */
	public static final Parcelable.Creator<PaymentOptionViewModel> CREATOR = new Parcelable.Creator<PaymentOptionViewModel>() {
		@Override
		public PaymentOptionViewModel createFromParcel(Parcel source) {
			return new PaymentOptionViewModel(source);
		}
		@Override
		public PaymentOptionViewModel[] newArray(int size) {
			return new PaymentOptionViewModel[size];
		}
	};

	/**
	 * Resets every field except purchaseType and the inherited id and price to an empty string or
	 * zero. The default constructor relies on this so that isSinglePurchase never meets a null
	 * packageId.
	 */
	public void clearPaymentOptionViewmodel() {
		optionId = "";
		name = "";
		description = "";
		expiryDate = 000000;
		initialCredits = 0;
		remainingCredits = 0;
		purchaseId = "";
		durationUnit = "";
		durationValue = 0;
		amount = 0;
		packetImg= "";
		campaignId ="";
		packageId ="";
	}

	public int getAmount() {
		return amount;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public String getDescription() {
		return description;
	}

	public String getDurationUnit() {
		return durationUnit;
	}

	public Integer getDurationValue() {
		return durationValue;
	}

	public long getExpiryDate() {
		return expiryDate;
	}

	public int getInitialCredits() {
		return initialCredits;
	}

	public String getName() {
		return name;
	}

	public String getOptionId() {
		return optionId;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getPacketImg() {
		return packetImg;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public PurchaseType getPurchaseType() {
		return purchaseType;
	}

	/**
	 * Convenience method to get the PriceType from PurchaseType.
	 *
	 * @return PriceType - The price type of this PaymentOptionViewModel
	 */
	public PriceType getPurchaseTypeAsPriceType() {
		// Throws NullPointerException when purchaseType is null, which happens whenever the source
		// value matched no PurchaseType.
		if (purchaseType.equals(PurchaseType.PURCHASE)) {
			return PriceType.MONEY;
		}
		else if (purchaseType.equals(PurchaseType.USAGE)) {
			return PriceType.CREDIT;
		}
		// Only PURCHASE and USAGE map to a PriceType; any other state yields null, so callers must
		// handle it.
		return null;
	}

	public int getRemainingCredits() {
		return remainingCredits;
	}

	/**
	 * Checks if this Payment Option is a single purchase or not..
	 *
	 * @return boolean
	 */
	public boolean isSinglePurchase() {
		// Throws NullPointerException if packageId was set to null, for example by a response that
		// carries no package id.
		return packageId.equals(PACKAGE_ID_SINGLE_PURCHASE);
	}

	/**
	 * Check if paymentOption is a single track type (PURCHASE/1/1/Unknown).
	 *
	 * @return Boolean value indicating if the paymentoption is of single track type.
	 */
	public boolean isSingleTrackPaymentOption() {
		// All four conditions must hold: a PURCHASE option with exactly one initial and one
		// remaining credit, and a duration unit of "UNKNOWN" in any letter case. A null
		// purchaseType throws here.
		return (purchaseType.equals(PurchaseType.PURCHASE) && remainingCredits == 1 && initialCredits == 1 && DURATION_UNIT_UNKNOWN.equalsIgnoreCase(durationUnit));
	}

	@Override
	public void readFromParcel(Parcel src) {
		// The read order must match writeToParcel field for field.
		this.id = src.readLong();
		this.name = src.readString();
		this.description = src.readString();
		this.price = src.readParcelable(PriceViewModel.class.getClassLoader());
		this.expiryDate = src.readLong();
		this.remainingCredits = src.readInt();
		this.purchaseId = src.readString();
		this.optionId = src.readString();
		this.durationUnit = src.readString();
		this.durationValue = src.readInt();
		this.amount = src.readInt();
		// writeToParcel stores the text "null" for a missing type, and it resolves back to null
		// because no PurchaseType has that name.
		this.purchaseType = PurchaseType.resolveFromValue(src.readString());
		this.packetImg = src.readString();
		this.campaignId = src.readString();
		this.packageId = src.readString();
		this.initialCredits = src.readInt();
	}

	/**
	 * @param amount The amount to set
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * @param campaignId The CampaignId to set
	 */
	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	/**
	 * @param description The PaymentOption description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param durationUnit The PaymentOption durationUnit to set.
	 */
	public void setDurationUnit(String durationUnit) {
		this.durationUnit = durationUnit;
	}

	/**
	 * @param durationValue The PaymentOption durationValue to set.
	 */
	public void setDurationValue(Integer durationValue) {
		this.durationValue = durationValue;
	}

	/**
	 * @param expiryDate The PaymentOption expiry date to set.
	 */
	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * @param initialCredits The PaymentOption initialCredits to set.
	 */
	public void setInitialCredits(int initialCredits) {
		this.initialCredits = initialCredits;
	}

	/**
	 * @param name The PaymentOption name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param optionId The PaymentOption optionId to set.
	 */
	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}

	/**
	 * @param packageId The PaymentOption packageId to set.
	 */
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	/**
	 * @param packetImg The packetImg to set.
	 */
	public void setPacketImg(String packetImg) {
		this.packetImg = packetImg;
	}

	/**
	 * @param purchaseId The PaymentOption purchaseId to set.
	 */
	public void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}

	/**
	 * @param purchaseType The purchaseType to set.
	 */
	public void setPurchaseType(PurchaseType purchaseType) {
		this.purchaseType = purchaseType;
	}

	/**
	 * @param remainingCredits The PaymentOption remainingCredits to set.
	 */
	public void setRemainingCredits(int remainingCredits) {
		this.remainingCredits = remainingCredits;
	}

	/**
	 * Rewrites packetImg in place through UrlUtil.ensureHttpPrefix; call it after packetImg is
	 * set.
	 */
	public void updateImageURLWithSchema() {
		this.packetImg = UrlUtil.ensureHttpPrefix(packetImg);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeParcelable(this.price, flags);
		dest.writeLong(this.expiryDate);
		dest.writeInt(this.remainingCredits);
		dest.writeString(this.purchaseId);
		dest.writeString(this.optionId);
		dest.writeString(this.durationUnit);
		dest.writeInt(this.durationValue);
		dest.writeInt(this.amount);
		// The literal "null" stands in for a missing type so that a string is always written.
		dest.writeString(this.purchaseType == null ? "null" : this.purchaseType.toString());
		dest.writeString(packetImg);
		dest.writeString(campaignId);
		dest.writeString(packageId);
		dest.writeInt(initialCredits);
	}

    /*
     * Constructors
     */
	/**
	 * Default constructor.
	 */
	public PaymentOptionViewModel() {
		clearPaymentOptionViewmodel();
	}

	/**
	 * Secondary constructor. Initializes data before usage.
	 *
	 * @param response
	 *            - data to be parsed.
	 */
	public PaymentOptionViewModel(PaymentOptionsResponse response) {
		// String.valueOf turns the response id into text, so a null object id becomes the text
		// "null".
		optionId = String.valueOf(response.getId());

		purchaseId = response.getPurchaseId();

		String expiryDateStr = response.getExpiryDate();
		// The expiry stays 0 when the string is empty or fails to parse; a parse failure is logged
		// with the option id and does not abort construction.
		if (!TextUtil.isEmpty(expiryDateStr)) {
			try {
				expiryDate = AppConstants.ISO_DATE_FORMAT.parse(expiryDateStr).getTime();
			} catch (ParseException pe) {
				AppLogger.errorFormattedThrowable(R.string.paymentOptions_parseJSON_parseExpiryDateFailed, pe, new Object[]{getOptionId()});
			}
		}

		name = response.getName();

		description = response.getDescription();

		initialCredits = response.getInitialCredit();

		remainingCredits = response.getRemainingCredit();

		purchaseType = PurchaseType.resolveFromValue(response.getPurchaseType());

		amount = response.getAmount();
		packetImg = response.getPacketImg();
		// Must run after packetImg is assigned, because it rewrites that field.
		updateImageURLWithSchema();

		PriceItem priceItem = response.getPrice();
		// price keeps its inherited default when the response has no price item.
		if(priceItem != null){
			price = new PriceViewModel(priceItem);
		}

		durationUnit = response.getDurationUnit();
		durationValue = response.getDurationValue();
		packageId = response.getPackageId();
	}

	/**
	 * Secondary constructor. Initializes data before usage.
	 * @param src - parcel to read the data from.
	 */
	private PaymentOptionViewModel(Parcel src) {
		readFromParcel(src);
	}
}
