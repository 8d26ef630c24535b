/*
 * Static helpers used with an Activity or Context. They look up resources by name in the running
 * app's package, convert between px and dp by rounding to the nearest value, and return the
 * activity's content container. They also send a step event whose JSON body carries a step id and
 * an agreement version.
 */
package com.bradedex.demand.agreement.util;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.bradedex.demand.agreement.Constant;
import com.quanorix.Initialization;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementUtils {
    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
     * rather than an exception.
     */
    public static  int getId(Activity activity, String name, String defType) {
        return activity.getResources().getIdentifier(name, defType, activity.getPackageName());
    }

    public static int pxToDp(Activity activity,int px)
    {
        //获取手机的像素密度
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 100 px at density 3.0
        // gives 33.33 + 0.5 = 33.83, which becomes 33.
        return (int) (px / density +0.5f);
    }
    public static int dpToPx(Activity activity,int dp)
    {
        //获取手机的像素密度
        float density = activity.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0,
        // which becomes 28.
        return (int) (dp * density+0.5f);
    }

    public static ViewGroup getRootView(Activity activity) {
        // android.R.id.content is the frame that holds the layout set by setContentView, not the
        // whole decor view.
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public static void requestEvent(Context context,String step_id,String version){
        if (context==null){
            return;
        }
        // Without a context or a non-empty version nothing is sent; a null step_id is allowed, and
        // JSONObject.put with null simply leaves that key out.
        if (version ==null || version.isEmpty()){
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("step_id",step_id);
            jsonObject.put("agreement_version",version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the JSON text; if a put had thrown, whatever fields were already set are
        // still sent.
        Initialization.customEventNoPrivacy(context.getApplicationContext(), Constant.EVENT_ID,jsonObject.toString());

    }

}
