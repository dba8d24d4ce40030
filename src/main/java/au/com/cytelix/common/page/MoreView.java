/*
 * Builds the More tab's sectioned menu and carries out the action for whichever row the user taps.
 * loadPage fills a SessionListAdapter with four or five sections of SObject rows made by addMenu,
 * picking rows by which app variant check is true. onListItemClick reads the tapped row's
 * menu_funs key and passes it to doAction, which either opens a screen or starts a background
 * task. The profile refresh, nearest-store, sync and logout paths go through U.startTask and come
 * back with runOnUiThread; sync and logout share the result field across those two threads.
 * refreshPage only sets a flag, and the rebuild happens on the next onResume.
 */
package au.com.cytelix.common.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import au.com.cytelix.common.ChangePassward;
import au.com.cytelix.common.HowTo;
import au.com.cytelix.common.MessageList;
import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Profile;
import au.com.cytelix.common.ProfileFacebook;
import au.com.cytelix.common.Setting;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.bauer.ProfileRR;
import au.com.cytelix.common.citibank.Citibank;
import au.com.cytelix.common.citibank.ProfileCitiBank;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.dinewithwine.DineWithWine;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.freewines.ProfileFreeWines;
import au.com.cytelix.common.offer.ActivityTabMenu;
import au.com.cytelix.common.offer.MoreMenuAdapter;
import au.com.cytelix.common.offer.OfferList2;
import au.com.cytelix.common.offer.OfferMap;
import au.com.cytelix.common.offer.ScanActivity;

import com.android.lang.AsyncTasks;
import com.facebook.AppEventsLogger;
import com.readystatesoftware.viewbadger.SessionListAdapter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MoreView extends OfferListFragment {
    /**
     * Set by refreshPage and cleared in onResume right after the rebuild, so any number of refresh
     * requests made while the fragment is away turn into one rebuild when it comes back.
     */
    private boolean refresht = false;  //定义是否刷新。
    /**
     * Replaced on every loadPage. onListItemClick looks rows up in it by position, so it has to be
     * the same adapter the list view is showing.
     */
    private SessionListAdapter adapter;
    /**
     * Written on the worker thread by sync or logout and read in the UI runnable posted after it.
     * Both tasks use this one field.
     */
    private boolean result;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        rootView = inflater.inflate(U.getLayout("listview"), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadPage runs here and not in onCreateView because it calls getListView and getActivity,
        // which need the created view and the host activity.
        loadPage();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is rebuilt only when refreshPage was called since the last resume; the screen
        // event is logged on every resume either way.
        if(refresht){
            loadPage();
            refresht=false;
        }

        LogEvent.screen(LogEvent.sc_more);
    }

    public void refreshPage(){
        refresht = true;
    }

    /**
     * 加载页面。
     * 根据不同的应用，显示不同的选项。
     */
    private void loadPage(){
        // Each section is a MoreMenuAdapter over its own list of SObject rows, added with an empty
        // header, and rows appear in list order. For example, when neither isFacebook nor
        // isWineApp is true, the last section shows change_password, sync_data and logout in that
        // order.
        adapter = new SessionListAdapter(getActivity(), U.getLayout("list_header"));

        ArrayList<SObject> messageMenu = new ArrayList<SObject>();
        messageMenu.add(addMenu("message", Bauer.isBauer() ? "ic_message_bauer" : "ic_message_dark"));
        if(Bauer.isBauer()){
            messageMenu.add(addMenu("video_how_work", "ic_video"));
        }
        MoreMenuAdapter messageAdapter = new MoreMenuAdapter(getActivity(), U.getLayout("more_menu_row"), messageMenu);
        adapter.addSection("", messageAdapter);

        // The variant checks are tried in order and only the first match adds a second section:
        // ordering and FAQ rows for isDineWithWine, store and card rows for isBauer, or offer and
        // member-card rows for any non-wine app. A wine app that matches neither of the first two
        // gets no second section at all.
        if(DineWithWine.isDineWithWine()){
            ArrayList<SObject> secondaryMenu = new ArrayList<SObject>();
            secondaryMenu.add(addMenu("how_to_order", "question"));
            secondaryMenu.add(addMenu("faq", "ic_tc"));
            MoreMenuAdapter secondaryAdapter = new MoreMenuAdapter(getActivity(), U.getLayout("more_menu_row"), secondaryMenu);
            adapter.addSection("", secondaryAdapter);
        }
        else if(Bauer.isBauer()){
            ArrayList<SObject> secondaryMenu = new ArrayList<SObject>();
            secondaryMenu.add(addMenu("find_nearest_store", "ic_map_grey"));
            secondaryMenu.add(addMenu("add_a_card", "ic_barcode"));
            secondaryMenu.add(addMenu("view_cards", "ic_qrcode"));
            MoreMenuAdapter secondaryAdapter = new MoreMenuAdapter(getActivity(), U.getLayout("more_menu_row"), secondaryMenu);
            adapter.addSection("", secondaryAdapter);
        }else if(!FreeWines.isWineApp()){
            ArrayList<SObject> secondaryMenu = new ArrayList<SObject>();
            secondaryMenu.add(addMenu("add_offer", "ic_qrcode"));
            secondaryMenu.add(addMenu("add_member_card", "ic_barcode"));
            MoreMenuAdapter secondaryAdapter = new MoreMenuAdapter(getActivity(), U.getLayout("more_menu_row"), secondaryMenu);
            adapter.addSection("", secondaryAdapter);
        }

        // If isDineWithWine and isBauer were both true, this list would stay empty, but the
        // section would still be added.
        ArrayList<SObject> accountMenu = new ArrayList<SObject>();
        if(!DineWithWine.isDineWithWine())
            accountMenu.add(addMenu("profile", "ic_profile"));
        if(!Bauer.isBauer())
            accountMenu.add(addMenu("setting", "ic_settings"));
        MoreMenuAdapter  accountAdapter = new MoreMenuAdapter(getActivity(), U.getLayout("more_menu_row"), accountMenu);
        adapter.addSection("", accountAdapter);

        ArrayList<SObject> infoMenu = new ArrayList<SObject>();
        infoMenu.add(addMenu("share_friend", "ic_share"));
        infoMenu.add(addMenu("rate_app", "ic_star"));
        infoMenu.add(addMenu("feedback_support", "ic_feedback_support1"));
        infoMenu.add(addMenu("terms", "ic_tc"));
        if(Bauer.isBauer() || DineWithWine.isDineWithWine()){
            infoMenu.add(addMenu("privacy_policy", "ic_tc"));
        }
        MoreMenuAdapter  infoAdapter = new MoreMenuAdapter(getActivity(), U.getLayout("more_menu_row"), infoMenu);
        adapter.addSection("", infoAdapter);

        ArrayList<SObject> sessionMenu = new ArrayList<SObject>();
        if(!CytelixApp.isFacebook() && !FreeWines.isWineApp())
            sessionMenu.add(addMenu("change_password", "ic_pswd"));
        // Only the icon name depends on isBauer; sync_data and logout are in this section in every
        // variant.
        sessionMenu.add(addMenu("sync_data", Bauer.isBauer() ? "ic_synch_bauer" : "ic_sync_grey"));
        sessionMenu.add(addMenu("logout", "ic_logout"));
        MoreMenuAdapter  sessionAdapter = new MoreMenuAdapter(getActivity(), U.getLayout("more_menu_row"), sessionMenu);
        adapter.addSection("", sessionAdapter);

        // The adapter is set only after every section is built, and each call replaces the one set
        // by the previous loadPage.
        getListView().setAdapter(adapter);
    }

    /**
     * menu_funs keeps the action key matched later in doAction, menu_icon keeps the U.drawable
     * result for the icon name turned into a string, and menu_text keeps the string resource under
     * that same key. A key therefore needs a string resource for its label and a doAction branch
     * to do anything when tapped.
     */
    private SObject addMenu(String funcs, String icons){
        SObject object = new SObject();
        object.setField("menu_funs", funcs);
        object.setField("menu_icon", U.drawable(icons) + "");
        object.setField("menu_text", U.getString(funcs));
        return object;
    }

    /**
     * Matches the key by calling equals on each literal, so a null key or one with no branch falls
     * through every test and the tap has no effect.
     */
    private void doAction(String menus){
        if("message".equals(menus)){
            Intent messageIntent = new Intent(getActivity(), MessageList.class);
            startActivity(messageIntent);

        }
        else if("add_offer".equals(menus)){
            Intent intent = new Intent();
            intent.setClass(CytelixApp.getContext(), ScanActivity.class);
            // Started from the main tab, so the offer_scan result comes back to the main tab's
            // onActivityResult, not to this fragment.
            CytelixApp.getMainTab().startActivityForResult(intent, RequestCode.offer_scan);

        }else if("add_member_card".equals(menus) || "add_a_card".equals(menus)){
            // The generic add_member_card row and the isBauer add_a_card row lead to the same call
            // with an empty argument.
            CytelixApp.openMemberNew("");
        }
        else if("profile".equals(menus)){
            openProfile();

        }else if("setting".equals(menus)){
            Intent settingIntent = new Intent(getActivity(), Setting.class);
            startActivity(settingIntent);

        }else if("share_friend".equals(menus)){
            LogEvent.event(LogEvent.ev_share);
            shareFriend();
        }
        else if("rate_app".equals(menus)){
            LogEvent.event(LogEvent.ev_rate);
            // The package name is appended to both base strings. The rate_url fallback is tried
            // only when the first U.startActivity call returns false.
            if(!U.startActivity(getActivity(), U.getString("rate_market_url") + CytelixApp.getContext().getPackageName())){
                U.startActivity(getActivity(), U.getString("rate_url") + CytelixApp.getContext().getPackageName());
            }
        }
        else if("feedback_support".equals(menus)){
            String feedback = U.getString("feedback");

            String support_email = U.getString("support_email");
            // The body is six newlines followed by CytelixApp.getProfileInfo(), so that text sits
            // below six empty lines.
            U.email(getActivity(), support_email, feedback, "\n\n\n\n\n\n" + CytelixApp.getProfileInfo());

        }else if("terms".equals(menus)){
            U.openTerms(getActivity());

        }else if("sync_data".equals(menus)){
            sync();

        }else if("change_password".equals(menus)){
            Intent intent = new Intent(getActivity(), ChangePassward.class);
            startActivity(intent);

        }else if("logout".equals(menus)){
            logout();

        }
        else if("find_nearest_store".equals(menus)){
            nearest();

        }
        else if("view_cards".equals(menus)){
            LogEvent.screen(LogEvent.sc_view_card);
            Intent intent = new Intent(getActivity(), OfferList2.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", U.getString("cards"));
            intent.putExtras(bundle);
            startActivity(intent);

        }
        else if("video_how_work".equals(menus)){
            LogEvent.screen(LogEvent.sc_video);
            // The stored PrivoNix_VideoURL value is used as the video id inside an embed address
            // with autoplay set. When U.isNull reports it, the row does nothing.
            String PrivoNix_VideoURL = CytelixApp.dbHelper.getApp("PrivoNix_VideoURL");
            if(!U.isNull(PrivoNix_VideoURL)){
                CytelixApp.openVideo(getActivity(), "http://www.youtube.com/embed/" + PrivoNix_VideoURL + "?autoplay=1&vq=small");
            }
        }
        else if("privacy_policy".equals(menus)){
            LogEvent.screen(LogEvent.sc_view_privacy);
            CytelixApp.openWeb(getActivity(), U.getString("privacy_link"), U.getString("privacy_policy"));
        }
        else if("faq".equals(menus)){
            CytelixApp.openWeb(getActivity(), U.getString("faq_link"), U.getString("faq"));
        }
        else if("how_to_order".equals(menus)){
            Intent intent = new Intent(getActivity(), HowTo.class);
            startActivity(intent);
        }

    }

    /**
     * isBauer builds share through the main tab with a message, title and content; all other
     * builds compose an HTML email with an empty recipient. In both cases the AppShare event is
     * logged only when U.isNull does not report the user's FacebookLogin__c field.
     */
    private void shareFriend(){
        if(Bauer.isBauer()){
            String message = U.getString("share_message");
            U.share(CytelixApp.getMainTab(), message,
                    U.getString("share_email_title"),
                    U.getString("share_email_content"));
        }
        else{
            String title = U.getString("share_email_title");
            String content = U.getString("share_email_content");
            U.emailHtml(getActivity(), "", title, content);
        }
        if(!U.isNull(CytelixApp.dbHelper.getUser().getField("FacebookLogin__c"))){
            AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
            logger.logEvent("AppShare");
        }
    }

    /**
     * When isCitibank is true and the RetrieveNot flag reads true, CytelixApp.queryCustomer(false)
     * first refreshes in the background and the flag is read again. ProfileCitiBank opens only if
     * the flag is now false; otherwise the need_connection_profile alert is shown.
     */
    private void openProfile(){
        if(Citibank.isCitibank() && U.getBoolean(CytelixApp.dbHelper.getApp("RetrieveNot"))){
            U.startTask(new AsyncTasks(){
                @Override
                public void run() {
                    try{
                        // Progress is shown and hidden from the worker thread here, whereas sync
                        // shows it before the task starts.
                        showProgress();
                        CytelixApp.queryCustomer(false);
                        hideProgress();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(U.getBoolean(CytelixApp.dbHelper.getApp("RetrieveNot"))){
                                    U.alert(getActivity(), U.strId("need_connection_profile"));
                                }else{
                                    Intent profileIntent = new Intent(getActivity(), ProfileCitiBank.class);
                                    startActivity(profileIntent);
                                }
                            }
                        });
                    }catch(Exception e){
                        // An exception from the refresh or from posting to the UI thread is
                        // printed, and the tap has no further effect.
                        e.printStackTrace();
                    }
                }
            });
        }else{
            // The checks run in this order, so a build that matches more than one gets the first
            // screen listed. Profile is used when none match.
            if(FreeWines.isFreeWines()){
                Intent profileIntent = new Intent(getActivity(), ProfileFreeWines.class);
                startActivity(profileIntent);
            }
            else if(CytelixApp.isFacebook()){
                Intent profileIntent = new Intent(getActivity(), ProfileFacebook.class);
                startActivity(profileIntent);
            }else if(Citibank.isCitibank()){
                Intent profileIntent = new Intent(getActivity(), ProfileCitiBank.class);
                startActivity(profileIntent);
            }else if(Bauer.isBauer()){
                Intent profileIntent = new Intent(getActivity(), ProfileRR.class);
                startActivity(profileIntent);
            }
            else{
                Intent profileIntent = new Intent(getActivity(), Profile.class);
                startActivity(profileIntent);
            }
        }
    }

    /**
     * Does something only for isBauer builds. On the worker thread it loads that variant's offer
     * into the inherited offer field, and getOfferLocation then fills location, outlet and
     * alertMessage from it. When alertMessage is 0 the UI runnable opens OfferMap with the
     * location JSON, zoom 10 and the offer name; otherwise it alerts with the string id held in
     * alertMessage.
     */
    private void nearest(){
        if(Bauer.isBauer()){
            U.startTask(new AsyncTasks(){
                @Override
                public void run() {
                    String offerId = Bauer.getBauerOfferId();
                    offer = CytelixApp.getOffersUpdate(offerId);
                    // Nothing is shown once the user has left the screen.
                    final ActivityTabMenu activity = getMainActivity();
                    if (activity == null) return;
                    activity.showProgress();
                    // Runs on the worker thread between showProgress and hideProgress, and its
                    // outcome is read only inside the runnable posted next.
                    getOfferLocation();
                    activity.hideProgress();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            if(alertMessage == 0){
                                LogEvent.screen(LogEvent.sc_find_nearest);
                                Intent intent = new Intent(CytelixApp.getContext(), OfferMap.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("results", location.toString());
                                bundle.putString("zoom", "10");
                                bundle.putString("title", offer.getField("Name"));
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            else{
                                U.alert(getActivity(), alertMessage);
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Sync sfdc data.
     */
    private void sync(){
        // Progress is shown on the calling thread before the task is queued and hidden inside the
        // UI runnable once updateDBProc has returned.
        showProgress();
        CytelixApp.dbHelper.saveApp("LastSite", "");
        U.startTask(new AsyncTasks(){
            @Override
            public void run() {
                CytelixApp.dbHelper.saveApp("PrivoNix_Update_Save", "");
                result = CytelixApp.updateDBProc(false);

                // Nothing is shown once the user has left the screen.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        hideProgress();
                        // A false result from CytelixApp.updateDBProc(false) is reported as
                        // no_connection.
                        if(!result){
                            U.alert(getActivity(), U.strId("no_connection"));
                        }
                    }
                });
            }
        });
        LogEvent.setProfile();
    }

    /**
     * On success, the init activity from CytelixApp.getInit is started before this activity and
     * the app are finished. On failure, a save_logout alert with an empty click handler leaves the
     * user on this screen.
     */
    private void logout(){
        showProgress();
        U.startTask(new AsyncTasks(){
            @Override
            public void run() {
                result = CytelixApp.logout();

                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        hideProgress();
                        if(result){
                            // Started before finish is called so there is a screen to land on
                            // after this activity closes.
                            Intent intent = new Intent(getActivity(), CytelixApp.getInit());
                            startActivity(intent);
                            LogEvent.event(LogEvent.ev_logout);
                            getActivity().finish();
                            CytelixApp.finish();
                        }
                        else{
                            U.alert(getActivity(), U.strId("save_logout"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * The position is passed to the sectioned adapter's getItem. If the item there is not an
     * SObject, the cast throws, the exception is printed, and the tap does nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            SObject object = (SObject) adapter.getItem(position);
            String menus = object.getField("menu_funs");
            doAction(menus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
