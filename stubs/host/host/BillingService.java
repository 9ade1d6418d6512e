// Stand-in for the Play Store's billing service, a host that is not rebuilt here. It answers
// unpaid: nothing is owned and no purchase is paid until a test's own call to pay() says so.
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingService extends IInAppBillingService.Stub
{
	public static final String ACTION_PURCHASE = "host.BillingService.PURCHASE";
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final Context m_Context;
	private final Set<String> m_Paid = new LinkedHashSet<>();
	private final Set<String> m_Owned = new LinkedHashSet<>();
	private volatile int m_ResponseCode = RESULT_OK;

	public BillingService(Context context)
	{
		m_Context = context;
	}

	/** The test's call: the next purchase of this product is paid. */
	public synchronized void pay(String productId)
	{
		m_Paid.add(productId);
	}

	/** Every answer from now on carries this response code (RESULT_OK unless a test sets one). */
	public void setResponseCode(int responseCode)
	{
		m_ResponseCode = responseCode;
	}

	/**
	 * What the purchase screen answers for the product: cancelled unless the test paid it, then
	 * the purchase data, and the product is owned from then on.
	 */
	public synchronized Instrumentation.ActivityResult finishPurchase(String productId) throws JSONException
	{
		if (!m_Paid.remove(productId))
		{
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
		}

		m_Owned.add(productId);
		Intent data = new Intent()
				.putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", purchaseData(productId));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private String purchaseData(String productId) throws JSONException
	{
		return new JSONObject()
				.put("packageName", m_Context.getPackageName())
				.put("productId", productId)
				.put("purchaseState", 0)
				.put("purchaseToken", m_Context.getPackageName() + "." + productId)
				.toString();
	}

	private Bundle answer()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", m_ResponseCode);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? m_ResponseCode : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle bundle = answer();
		ArrayList<String> details = new ArrayList<>();

		try
		{
			for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			{
				details.add(new JSONObject().put("productId", productId).put("type", type).put("title", productId).toString());
			}
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}

		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle bundle = answer();

		if (m_Owned.contains(sku))
		{
			bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		}
		else
		{
			Intent purchaseScreen = new Intent(ACTION_PURCHASE).putExtra("productId", sku);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		}

		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle bundle = answer();
		ArrayList<String> purchaseData = new ArrayList<>();

		try
		{
			for (String productId : m_Owned)
			{
				purchaseData.add(purchaseData(productId));
			}
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}

		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(m_Owned));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
		return bundle;
	}
}
