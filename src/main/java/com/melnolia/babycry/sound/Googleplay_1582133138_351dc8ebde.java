package com.melnolia.babycry.sound;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1582133138_351dc8ebde {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1582133138_351dc8ebde_sublink);
	    if (MarketLauncher.isAmazon()) {
		    String id = MarketLauncher.getAmazonId(sublink);
		    // An empty Amazon id shows a toast instead of opening anything.
		    if (id.length() > 0) {
			    MarketLauncher.open(context, "amzn://apps/"+id, "http://www.amazon.com/gp/mas/dl/"+id);
		    } else {
			    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		    }
	    } else if (MarketLauncher.isAlternateMarket()) {
		    String id = MarketLauncher.getAlternateMarketUrl(context, sublink);
		    // A null or empty alternate-market URL does nothing and shows no message.
		    if (id != null && !id.equals("")) {
			    MarketLauncher.open(context, id, id);
		    }
	    } else {
		    MarketLauncher.open(context, "market://"+sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/"+sublink : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/"+sublink : "http://play.google.com/store/"+sublink);
	    }
    }
}
