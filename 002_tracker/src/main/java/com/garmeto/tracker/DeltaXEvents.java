package com.garmeto.tracker;

/**
 * Parameter keys for event data sent with a tracked event.
 */
public class DeltaXEvents {
    /**
     * A unique order id. If event type is XTransaction this parameter is required.
     * This should be a unique id.
     */
    public static final String TransactionId = "xtid";

    /**
     * Currency of transaction in 3 digit capital letter e.g. INR. If event type is XTransaction this parameter is required.
     */
    public static final String CurrencyCode = "xcc";

    /**
     * Transaction total amount for the whole order. If event type is XTransaction this parameter is required. Please make sure to provide Order value along with order and you shouldn't add the shipping and other charges to it.
     */
    public static final String TransactionValue = "xcv";

    /**
     * If event type is XTransaction this parameter is required. Total number of items ordered. This should always be numeric.
     */
    public static final String Quantity = "xqty";

    /**
     * A unique customer id of your application
     */
    public static final String CustomerId = "xcuid";

    /**
     * Email id of the customer who is doing this transaction
     */
    public static final String CustomerMail = "xcmail";

    /**
     * Phone number of the customer who is doing this transaction
     */
    public static final String CustomerPhone = "xcphone";

    /**
     * If event type is XGoal this parameter is required.
     *This will be any goal value which you want to track.
     */
    public static final String GoalId = "xgid";

    /**
     * Stage 1 of custom funnel
     */
    public static final String Stage1 = "xstage1";

    /**
     * Stage 2 of custom funnel
     */
    public static final String Stage2 = "xstage2";

    /**
     * Stage 3 of custom funnel
     */
    public static final String Stage3 = "xstage3";

    /**
     * Stage 4 of custom funnel
     */
    public static final String Stage4 = "xstage4";

    /**
     * Stage 5 of custom funnel
     */
    public static final String Stage5 = "xstage5";

    /**
     * Stage 6 of custom funnel
     */
    public static final String Stage6 = "xstage6";

    /**
     * Stage 7 of custom funnel
     */
    public static final String Stage7 = "xstage7";

    /**
     * Stage 8 of custom funnel
     */
    public static final String Stage8 = "xstage8";

    /**
     * Stage 9 of custom funnel
     */
    public static final String Stage9 = "xstage9";

    /**
     * Stage 10 of custom funnel
     */
    public static final String Stage10 = "xstage10";

    /**
     * Use this to pass the basket. Basket items should be separated by comma (',') symbol
     *	Basket item should be in the below format
     *	[ProductId]_[ProductName]_[CategoryId]_[CategoryName]_[Product_Price]_[Product_Quantity]_[Product_Quantity_Price]
     */
    public static final String XCart = "xcart";

}
