/*
 * A store screen that binds to the in-app billing service, lists purchasable products with their
 * prices and starts purchases. onCreate begins the bind through initViews. When the service
 * connects, loadProducts queries product details and owned purchases and marks the owned products
 * whose purchase verifies. It then writes the remove-ad preference as true if that item is owned
 * and false if not. Tapping a row's buy button launches the billing purchase flow, and its result
 * comes back to onActivityResult. There the signature is checked, a donation is consumed and the
 * list is refreshed. productList is shared by the loader, the adapter and both result paths.
 */
package info.selmevia.phonemanager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends AppCompatActivity
{
    /**
     * Holds this activity as a Context. onCreate sets it before any other use.
     */
    private Context activity = null;

    private ListView          productListView;
    private TextView          emptyView;
    /**
     * The adapter is built on this same list instance, so changes made here appear once
     * notifyDataSetChanged is called.
     */
    private List<ProductData> productList = new ArrayList<>();
    private ProductAdapter productAdapter;

    /**
     * Null until the connection delivers a binder, and null again after a disconnect. loadProducts
     * queries nothing while it is null.
     */
    private IInAppBillingService billingService;

    public static final int REQUEST_IAB          = 0;
    /**
     * All of these start empty. getPublicKey returns an empty key unless p1 has been set to a
     * 312-character value.
     */
    public static String p1 = "", p2 = "", key = "", iab_purchased_debug = "";
    /**
     * The two product ids that are queried, scanned for ownership and matched when a purchase
     * returns.
     */
    public static String sku_remove_ad = "remove_ad", sku_donation_small = "donation_repeat";

    /**
     * Binding is asynchronous, so products load only when onServiceConnected fires, not in
     * onCreate.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            billingService = IInAppBillingService.Stub.asInterface(service);
            loadProducts();
        }
    };


    /**
     * Rebuilds productList from the service's product details, then reconciles owned purchases
     * with the preferences. If the service is null or no details arrive, the empty view changes
     * from the loading text to a no-products message.
     */
    private void loadProducts()
    {
        if (billingService != null)
        {
            // The list is cleared first so that a reconnect does not duplicate rows.
            productList.clear();

            // SKUs of the in-app products to query
            ArrayList<String> IAB_PRODUCT_SKUS = new ArrayList<String>();
            IAB_PRODUCT_SKUS.add(sku_remove_ad);
            IAB_PRODUCT_SKUS.add(sku_donation_small);

            boolean bChineseLocale =  PrefsUtil.bChineseLocale;

            try
            {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", IAB_PRODUCT_SKUS);

                // Prepare SKU Hash
                Hashtable<String, Boolean> skuHash = prepareSKUHashForScan();

                // Uses billing API version 3 and type inapp, with the SKU list passed under
                // ITEM_ID_LIST.
                Bundle skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

                // query owned items
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);

                // check skuDetails response
                int skuDetailsresponse = skuDetails.getInt("RESPONSE_CODE");
                // Response code 0 means success. Any other code leaves productList empty, but
                // owned items are still processed below.
                if (skuDetailsresponse == 0)
                {
                    List<String> skuDetailsresponseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : skuDetailsresponseList)
                    {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku          = object.getString("productId");
                        String price        = object.getString("price");
                        String productType  = object.getString("type");
                        String productTitle = object.getString("title");
                        // Cuts the title at its first parenthesis, so "Remove ads (App)" becomes
                        // "Remove ads " with the trailing space kept.
                        if (productTitle.contains("("))
                            productTitle = productTitle.substring(0, productTitle.indexOf("("));
                        String desc = object.getString("description");

                        ProductData data = new ProductData();
                        data.sku = sku;
                        data.name = productTitle;
                        data.description = desc;
                        data.price = price;
                        data.type = productType;

                        productList.add(data);
                    }
                }

                // check ownedItem response
                int ownedItemsresponse = ownedItems.getInt("RESPONSE_CODE");
                // Preferences change only when this query succeeds; on failure nothing is written,
                // neither true nor false.
                if (ownedItemsresponse == 0)
                {
                    List<String> purchaseItemIdList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    List<String> purchaseDataList   = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatureList      = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // The three lists are read together by index, so signatureList and
                    // purchaseItemIdList must be at least as long as purchaseDataList.
                    for (int i = 0; i < purchaseDataList.size(); ++i)
                    {
                        String purchaseData = purchaseDataList.get(i);
                        String signature    = signatureList.get(i);

                        String sku = purchaseItemIdList.get(i);

                        // verify signature
                        if ((signature != null) && !signature.equals("") &&
                                Util.verifyPurchase(getPublicKey(), purchaseData, signature))
                        {
                            JSONObject object2 = new JSONObject(purchaseData);
                            int purchaseState = object2.getInt("purchaseState");
                            // A purchaseState of 0 is a completed purchase. Any other state leaves
                            // the SKU in skuHash, so it is later reset as not bought.
                            if (purchaseState == 0)
                            {
                                // 当前用户已购买的物品在skuHash里删除
                                if (skuHash.containsKey(sku))
                                {
                                    skuHash.remove(sku);
                                }

                                // This relies on productList being filled above. An owned SKU with
                                // no details entry matches no row and changes nothing.
                                markProductPurchased(sku);

                                // set the purchased pref
                                assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(activity, sku);
                            }
                        }
                    }
                    // 把剩下的skuHash里的物品都设置为未购买
                    setNoBuyPref(activity, skuHash);
                }
                // Redraws the rows so that purchased products show a disabled buy button.
                if (productAdapter != null)
                    productAdapter.notifyDataSetChanged();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Runs even when billingService is null or a call threw, and replaces the loading text.
        if (productList.size() == 0)
            emptyView.setText(R.string.no_iab_product);
    }

    // SKUs to be checked against the owned items
    public static  Hashtable<String, Boolean> prepareSKUHashForScan()
    {
        Hashtable<String, Boolean> skuHash = new Hashtable<String, Boolean>();
        skuHash.put(sku_remove_ad, true);
        skuHash.put(sku_donation_small, true);

        return skuHash;
    }

    public static  String getPublicKey()
    {
        // Joins the xor-decoded halves p1 and p2 under key. Any other length of p1 gives an empty
        // string, which is then passed to verification.
        if (p1.length() == 312)
            return Util.xorDecrypt(p1, key) + Util.xorDecrypt(p2, key);
        else
            return "";
    }

    // 设置已经购买后的类型偏好
    public static  void assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(Context context, String sku_string)
    {
        // Only remove_ad maps to a preference; any other SKU, including the donation, changes
        // nothing.
        if (sku_string.equals(sku_remove_ad))
            PrefsUtil.getDefault(context).setBuyRemoveAd(true);
    }

    // 设置未购买的类型偏好
    public static  void assignNotPurchasedPref_AFTER_REQUEST(Context context, String sku_string)
    {
        // The counterpart of the purchased setter, setting remove_ad's preference to false.
        if (sku_string.equals(sku_remove_ad))
            PrefsUtil.getDefault(context).setBuyRemoveAd(false);
    }

	// 用于响应购买请求
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the result of the purchase flow that startPurchase launched with REQUEST_IAB.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IAB)
        {
            // The -999 default makes a missing extra count as a failure, because only 0 goes on.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -999);

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == 0)
            {
                try
                {
                    // verify signature
                    if (Util.verifyPurchase(getPublicKey(), purchaseData, purchaseSignature))
                    {
                        JSONObject object = new JSONObject(purchaseData);
                        String sku = object.getString("productId");
                        // remove_ad is recorded in preferences and is not consumed.
                        if (sku.equals(sku_remove_ad))
                        {
                            PrefsUtil.getDefault(activity).setBuyRemoveAd(true);
                            Toast.makeText(activity, activity.getString(R.string.ad_removed), Toast.LENGTH_LONG).show();
                        }
                        else if (sku.equals(sku_donation_small))
                        {
                            // The donation is consumed with its token so it can be bought again.
                            // If consuming fails, the error is only printed and the thank-you
                            // toast still shows.
                            String pToken = object.getString("purchaseToken");
                            try
                            {
                                int code = billingService.consumePurchase(3, activity.getPackageName(), pToken);
                                Log.d("PhoneManager", "Consume response:" + code);
                            }
                            catch (RemoteException e)
                            {
                                e.printStackTrace();
                            }

                            Toast.makeText(activity, activity.getString(R.string.thankyou_donation), Toast.LENGTH_LONG).show();
                        }

                        // Marks the row as purchased, which disables its button. For the donation
                        // this lasts only until the next loadProducts rebuilds the list.
                        markProductPurchased(sku);

                        productAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(activity, activity.getString(R.string.data_signature_verification_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void markProductPurchased(String sku)
    {
        // Flags every entry whose sku matches; an unknown SKU leaves the list unchanged.
        if (productList != null)
        {
            for (int i = 0; i != productList.size(); ++i)
            {
                ProductData data = productList.get(i);
                if (data.sku.equals(sku))
                    data.purchased = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set first because Util.setTheme, the preferences and the views all use it.
        activity = this;

        Util.setTheme(activity, this);
        // Records the time the store was opened, as milliseconds since the epoch.
        PrefsUtil.getDefault(activity).setLastTimeOpenStoreTimeNum(System.currentTimeMillis());

        // The theme is applied before setContentView inflates the layout. setupContentView also
        // starts the billing bind.
        setupContentView();
        setupActionBar();
    }

    private void setupActionBar()
    {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        // The Up navigation enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        bar.setDisplayHomeAsUpEnabled(true);

        setTitle(activity.getString(R.string.store));
    }

    private void setupContentView()
    {
        setContentView(R.layout.activity_upgrade);

        initViews();
    }

    private void initViews()
    {
        emptyView = (TextView) findViewById(R.id.emptyView);
        productListView = (ListView) findViewById(R.id.lvProduct);

        emptyView.setText(activity.getString(R.string.loading));
        // The empty view shows the loading text until rows appear or loadProducts replaces it.
        productListView.setEmptyView(emptyView);
        // The adapter is created before binding so that the connection callback can notify it.
        productAdapter = new ProductAdapter(activity, R.layout.product_list_row);
        productListView.setAdapter(productAdapter);

        bindBillingService();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unbinds only while connected, since billingService is null before the connection and
        // after a disconnect.
        if (billingService != null)
            unbindService(serviceConnection);
    }

    private void bindBillingService()
    {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService" + ".BIND");
        // Setting the package makes the intent explicit for bindService and points it at the store
        // app.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's Up button closes the store.
            case android.R.id.home:
	            finish();
	            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // 把未购买的项目设置为未购买
    public static  void setNoBuyPref(Context context, Hashtable<String, Boolean> skuHash)
    {
        // A null table is ignored. Each key is reset through assignNotPurchasedPref_AFTER_REQUEST.
        if (skuHash != null)
        {
            Enumeration<String> skuKey = skuHash.keys();
            while (skuKey.hasMoreElements())
            {
                String noBuyKey = skuKey.nextElement().toString();
                assignNotPurchasedPref_AFTER_REQUEST(context, noBuyKey);
            }
        }
    }

    /**
     * Shows the productList rows; getView binds each row's data and its buy button.
     */
    class ProductAdapter extends ArrayAdapter<ProductData>
    {
        Context context;
        int layoutId;

        public ProductAdapter(Context context, int layoutId)
        {
            super(context, layoutId, productList);
            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ProductViewHolder holder;
            // Rows are recycled: a new view and holder are made only when convertView is null,
            // otherwise the tagged holder is reused.
            if (convertView == null)
            {
                convertView = View.inflate(this.getContext(), layoutId, null);
                holder = new ProductViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ProductViewHolder) convertView.getTag();
            }

            ProductData product = productList.get(position);
            holder.nameView.setText(product.name);
            holder.descriptionView.setText(product.description);
            holder.buyButton.setText(product.price);
            // The tag carries the product, so the click listener reads the row's current product
            // rather than a captured one.
            holder.buyButton.setTag(product);

            // Both branches are needed because a recycled view keeps the enabled state from its
            // previous row.
            if (product.purchased)
                holder.buyButton.setEnabled(false);
            else
                holder.buyButton.setEnabled(true);

            holder.buyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ProductData data = (ProductData) v.getTag();
                    if (data != null)
                    {
                        startPurchase(data.sku);
                    }
                }
            });

            return convertView;
        }

        // 如果 getBuyIntent()执行成功，将会响应一个包含 PendingIntent 的 Bundle，这样，即可对其启动
        // PendingIntent 以打开购买界面。
        private void startPurchase(String sku)
        {
            // Asks billing for a buy intent for the SKU, and the result arrives in
            // onActivityResult. A null billingService throws here; the general catch only prints
            // it.
            Bundle buyIntentBundle = null;

            try
            {
                buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp",
                        "developer_layload");

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null)
                {
                    // The flag values are zero, and the empty Intent adds no fill-in extras.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_IAB, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.cannot_process_request), Toast.LENGTH_SHORT).show();
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public int getCount()
        {
            // Counts straight from productList, the same list getView reads.
            return (productList == null) ? 0 : productList.size();
        }
    }

    /**
     * Caches a row's three views so findViewById runs only once per inflated row.
     */
    static class ProductViewHolder
    {
        public TextView nameView;
        public TextView descriptionView;
        public Button buyButton;

        public ProductViewHolder(View thisView)
        {
            nameView = (TextView) thisView.findViewById(R.id.tvName);
            descriptionView = (TextView) thisView.findViewById(R.id.tvDescription);
            buyButton = (Button) thisView.findViewById(R.id.btnBuy);
        }
    }
}
