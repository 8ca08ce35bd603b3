/*
 * Plain mutable record for one ad. Package-level fields hold the banner, where a click leads, the
 * expend and mini-banner layout, the requested size and a message, and public getters and setters
 * mirror them one for one. Integer fields take the constant codes declared at the top, and numeric
 * fields start at -1 until a value is given. The content view in the same package reads the fields
 * directly, and toString flattens the whole ad, nested mini banner included, into one line. No
 * setter checks its value, so any int or float is accepted.
 */
package com.cyvivik.feedget.adsmanager;

public class KTFeedValueAd {
	
	/**
	 * Banner type codes, compared against bannerType. In the content view each code picks the kind
	 * of child view that is built and how the loaded content is applied to it; a value outside 0
	 * to 6 gets no view.
	 */
	final static int KTAD_BANNER_TYPE_NONE = 0;
	final static int KTAD_BANNER_TYPE_IMAGE = 1;
	final static int KTAD_BANNER_TYPE_SOUND = 2;
	final static int KTAD_BANNER_TYPE_TEXT = 3;	
	final static int KTAD_BANNER_TYPE_WEBPAGE = 4;
	final static int KTAD_BANNER_TYPE_VIDEO = 5;
	final static int KTAD_BANNER_TYPE_WEBPAGE_HTML5 = 6;
	/**
	 * Destination type codes. In the content view, NONE, like the HTML5 banner type, turns on
	 * click detection inside web banners.
	 */
	final static int KTAD_DESTINATION_TYPE_NONE = 0;
	final static int KTAD_DESTINATION_TYPE_WEBPAGE = 1;
	final static int KTAD_DESTINATION_TYPE_APPSTORE = 2;
	final static int KTAD_DESTINATION_TYPE_PHONE = 3;
	final static int KTAD_DESTINATION_TYPE_MAIL = 4;
	final static int KTAD_DESTINATION_TYPE_VIDEO = 5;
	final static int KTAD_DESTINATION_TYPE_SOUND = 6;
	final static int KTAD_DESTINATION_TYPE_SMS = 7;
	/**
	 * Expend direction codes are distinct single bits (1, 2, 4 and 8), unlike the other groups, so
	 * an OR of several of them stays distinguishable.
	 */
	final static int KTAD_EXPEND_DIRECTION_NONE = 0;
	final static int KTAD_EXPEND_DIRECTION_TOP = 1;
	final static int KTAD_EXPEND_DIRECTION_BOTTOM = 2;
	final static int KTAD_EXPEND_DIRECTION_LEFT = 4;
	final static int KTAD_EXPEND_DIRECTION_RIGHT = 8;
	/**
	 * Mini banner positions: TOP and BOTTOM stack the two views vertically, LEFT and RIGHT place
	 * them side by side, and the mini banner comes first for TOP and LEFT. NONE places neither
	 * view.
	 */
	final static int KTAD_MINI_BANNER_POSITION_NONE = 0;
	final static int KTAD_MINI_BANNER_POSITION_TOP = 1;
	final static int KTAD_MINI_BANNER_POSITION_BOTTOM = 2;
	final static int KTAD_MINI_BANNER_POSITION_LEFT = 3;
	final static int KTAD_MINI_BANNER_POSITION_RIGHT = 4;
	
	String adID;
	String banner;
	/**
	 * -1 matches no banner type code, so an ad whose type is never set gets no view and a {0,0}
	 * size in the content view.
	 */
	int bannerType = -1;
	boolean cacheEnabled = true;
	
	String destination;
	int destinationType = -1;
	boolean askToOpen;
	boolean openInApp;
	boolean overlay;
	
	int weight = 1;
	/**
	 * Together with a non-null miniBanner, true makes the content view build the mini banner's
	 * view and load its content after the main content.
	 */
	boolean isExpendable;
	float expendedHeight = -1;
	float expendedWidth = -1;
	float unexpendedHeight = -1;
	float unexpendedWidth = -1;
	int expendDirection = -1;
	boolean firstDisplay;
	float displayTimeLength = 3;
	/**
	 * The mini banner is itself an ad of this class. Its own bannerType and requested size decide
	 * its view, while the parent's baseSize, miniSize and miniBannerPosition decide where it goes.
	 */
	KTFeedValueAd miniBanner;
	/**
	 * baseSize and miniSize are in dip. They are the main and mini view heights when the mini
	 * banner sits at TOP or BOTTOM, and their widths for LEFT or RIGHT; the other side comes from
	 * the requested size. For example, TOP with base 50, mini 20 and requested width 320 gives a
	 * 320x50 main view and a 320x20 mini view.
	 */
	float baseSize = -1;
	float miniSize = -1;
	int miniBannerPosition = -1;

	/**
	 * Requested height and width size text, web and video banners in the content view. Web views
	 * also take them, cast to int, as their first layout params.
	 */
	float requestedHeight = -1;
	float requestedWidth = -1;
	String messageText;
	String messageTitle;
	
	public String getAdID() {
		return adID;
	}
	public void setAdID(String adID) {
		this.adID = adID;
	}
	public String getBanner() {
		return banner;
	}
	public void setBanner(String banner) {
		this.banner = banner;
	}
	public int getBannerType() {
		return bannerType;
	}
	public void setBannerType(int bannerType) {
		this.bannerType = bannerType;
	}
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public int getDestinationType() {
		return destinationType;
	}
	public void setDestinationType(int destinationType) {
		this.destinationType = destinationType;
	}
	public boolean isAskToOpen() {
		return askToOpen;
	}
	public void setAskToOpen(boolean askToOpen) {
		this.askToOpen = askToOpen;
	}
	public boolean isOpenInApp() {
		return openInApp;
	}
	public void setOpenInApp(boolean openInApp) {
		this.openInApp = openInApp;
	}
	public boolean isOverlay() {
		return overlay;
	}
	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public boolean isExpendable() {
		return isExpendable;
	}
	public void setExpendable(boolean isExpendable) {
		this.isExpendable = isExpendable;
	}
	public float getExpendedHeight() {
		return expendedHeight;
	}
	public void setExpendedHeight(float expendedHeight) {
		this.expendedHeight = expendedHeight;
	}
	public float getExpendedWidth() {
		return expendedWidth;
	}
	public void setExpendedWidth(float expendedWidth) {
		this.expendedWidth = expendedWidth;
	}
	public float getUnexpendedHeight() {
		return unexpendedHeight;
	}
	public void setUnexpendedHeight(float unexpendedHeight) {
		this.unexpendedHeight = unexpendedHeight;
	}
	public float getUnexpendedWidth() {
		return unexpendedWidth;
	}
	public void setUnexpendedWidth(float unexpendedWidth) {
		this.unexpendedWidth = unexpendedWidth;
	}
	public int getExpendDirection() {
		return expendDirection;
	}
	public void setExpendDirection(int expendDirection) {
		this.expendDirection = expendDirection;
	}
	public boolean isFirstDisplay() {
		return firstDisplay;
	}
	public void setFirstDisplay(boolean firstDisplay) {
		this.firstDisplay = firstDisplay;
	}
	public float getDisplayTimeLength() {
		return displayTimeLength;
	}
	public void setDisplayTimeLength(float displayTimeLength) {
		this.displayTimeLength = displayTimeLength;
	}
	public KTFeedValueAd getMiniBanner() {
		return miniBanner;
	}
	public void setMiniBanner(KTFeedValueAd miniBanner) {
		this.miniBanner = miniBanner;
	}
	public float getBaseSize() {
		return baseSize;
	}
	public void setBaseSize(float baseSize) {
		this.baseSize = baseSize;
	}
	public float getMiniSize() {
		return miniSize;
	}
	public void setMiniSize(float miniSize) {
		this.miniSize = miniSize;
	}
	public int getMiniBannerPosition() {
		return miniBannerPosition;
	}
	public void setMiniBannerPosition(int miniBannerPosition) {
		this.miniBannerPosition = miniBannerPosition;
	}
	public float getRequestedHeight() {
		return requestedHeight;
	}
	public void setRequestedHeight(float requestedHeight) {
		this.requestedHeight = requestedHeight;
	}
	public float getRequestedWidth() {
		return requestedWidth;
	}
	public void setRequestedWidth(float requestedWidth) {
		this.requestedWidth = requestedWidth;
	}		
	public String getMessageText() {
		return messageText;
	}
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	public String getMessageTitle() {
		return messageTitle;
	}
	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}
	
	
	
	/**
	 * Display all attributes in one string
	 */
	public String toString(){
		// Null strings are left out together with their key, while primitives are always printed,
		// so unset numbers show as -1 or -1.0. For example, an ad with only adID "7" set begins
		// "AD:adID-7;bannerType--1;cacheEnabled-true".
		StringBuilder str = new StringBuilder();
		str.append("AD:");
		if(adID!=null){str.append("adID-");str.append(adID);}
		if(banner!=null){str.append(";banner-");str.append(banner);}
		str.append(";bannerType-");str.append(bannerType);
		str.append(";cacheEnabled-");str.append(cacheEnabled);
		if(destination!=null){str.append(";destination-");str.append(destination);}
		str.append(";destinationType-");str.append(destinationType);
		str.append(";askToOpen-");str.append(askToOpen);
		str.append(";openInApp-");str.append(openInApp);
		str.append(";overlay-");str.append(overlay);
		str.append(";weight-");str.append(weight);
		
		str.append(";isExpendable-");str.append(isExpendable);
		str.append(";expendedHeight-");str.append(expendedHeight);
		str.append(";expendedWidth-");str.append(expendedWidth);
		str.append(";unexpendedHeight-");str.append(unexpendedHeight);
		str.append(";unexpendedWidth-");str.append(unexpendedWidth);
		str.append(";expendDirection-");str.append(expendDirection);
		str.append(";firstDisplay-");str.append(firstDisplay);
		str.append(";displayTimeLength-");str.append(displayTimeLength);
		str.append(";miniBannerBaseSize-");str.append(baseSize);
		str.append(";miniBannerMiniSize-");str.append(miniSize);
		str.append(";miniBannerPosition-");str.append(miniBannerPosition);
		str.append(";requestedHeight-");str.append(requestedHeight);
		str.append(";requestedWidth-");str.append(requestedWidth);
		if(messageText!=null){str.append(";messageText-");str.append(messageText);}
		if(messageTitle!=null){str.append(";messageTitle-");str.append(messageTitle);}
		// The mini banner's own toString is nested in parentheses, so each further mini banner is
		// printed one level deeper.
		if(miniBanner!=null){str.append(";miniBanner-(");str.append(miniBanner.toString());str.append(')');	}
		
		return str.toString();
	}
}
