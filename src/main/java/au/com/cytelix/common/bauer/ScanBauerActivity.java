/*
 * Camera scan screen that draws offer details over the barcode viewfinder, rotated 180 degrees.
 * onCreate works out the screen sizes and reads the offer_inv ids and listType from the intent. It
 * then fills the top area, as an icon grid for earning (listType 0) or a single icon with its
 * redeem image for redeeming. Last, drewOfferInto draws a centred square with a count or "REDEEM!"
 * and the current time. topHeight, set by whichever loader runs, places everything drawn after it,
 * so the loader must run before drewOfferInto.
 */
package au.com.cytelix.common.bauer;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.CameraActivity;

import com.google.zxing.client.android.ViewfinderView;
import com.readystatesoftware.viewbadger.AutoTextView;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.Date;

public class ScanBauerActivity extends CameraActivity {
    /**
     * Screen size in pixels; height has 44 taken off the display height.
     */
    private int width, height;
    /**
     * imageWidth is the square icon size, topHeight the height used by the top area (0 until a
     * loader sets it), lineNum the icon rows, and listType 0 for earn or other for redeem.
     */
    private int imageWidth, padding, lineNum, topHeight, listType;
    /**
     * Offer ids from the intent, joined by commas when earning and a single id when redeeming.
     */
    private String offerInvs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewfinderView = (ViewfinderView) findViewById(U.getId("viewfinder_view"));
        surfaceView = (SurfaceView) findViewById(U.getId("preview_view"));
        // Resets the camera handler and surface flag kept by CameraActivity so the camera setup
        // starts again for this screen.
        handler = null;
        hasSurface = false;

        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight() - 44;
        // Fits four icons per row with gaps; for example, a width of 480 gives 480 / 4 - 20 = 100.
        imageWidth = width / 4 - 20;
        padding = 20;
        lineNum = 0;
        topHeight = 0;

        Bundle bundle = getIntent().getExtras();
        offerInvs = bundle.getString("offer_inv");
        listType = U.getInt(bundle.getString("listType"));

        if (listType == 0) {
            // earn point case, offer icons
            loadOfferInv();
        } else {
            // redeem point case, only one redeem, offer icon and redeem image
            loadOfferInvOne();
        }

        drewOfferInto();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listType == 0) {
            LogEvent.screen(LogEvent.sc_earn_scan);
        } else {
            LogEvent.screen(LogEvent.sc_redeem_scan);
        }
    }

    public void loadInvIcon(int num, String icons) {
        int line = (num + 4) / 4;
        int row = num % 4;

        RelativeLayout rl = (RelativeLayout) findViewById(U.getId("viewinfo_view"));

        Bitmap bitmap = CytelixApp.getImage(icons);

        if (bitmap != null) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
            iv.setAdjustViewBounds(false);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(bitmap);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(imageWidth,
                    imageWidth);
            params2.leftMargin = width - (row + 1) * (imageWidth + padding) + 10;
            params2.topMargin = (line - 1) * (imageWidth + 10) + 5;

            rl.addView(iv, params2);
            // Turns the icon upside down about its own centre, as is done with every overlay on
            // this screen.
            U.rotate(iv, 180, imageWidth / 2, imageWidth / 2);
        }
    }

    public void loadOfferInvOne() {
        // height
        int fontHeight = width * 30 / 300;
        topHeight = imageWidth + fontHeight + 10;
        Client.dump("topHeight=" + topHeight);
        RelativeLayout rl = (RelativeLayout) findViewById(U.getId("viewinfo_view"));

        // white top bar
        LinearLayout topView = new LinearLayout(this);
        topView.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, topHeight);
        params.topMargin = 5;
        rl.addView(topView, params);

        // top line
        LinearLayout topLine = new LinearLayout(this);
        topLine.setBackgroundColor(Color.RED);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, 5);
        params1.topMargin = 0;
        rl.addView(topLine, params1);

        // bottom line
        LinearLayout botLine = new LinearLayout(this);
        botLine.setBackgroundColor(Color.RED);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, 5);
        // Red 5-pixel lines above and below the white bar, which starts at 5 so that it sits
        // between them.
        params2.topMargin = topHeight + 5;
        rl.addView(botLine, params2);

        AutoTextView redeems = new AutoTextView(this);
        redeems.setText(U.getString("scan_input_barcode"));
        redeems.setTextColor(Color.RED);
        redeems.setTypeface(null, Typeface.BOLD);
        redeems.setTextSize(100);

        RelativeLayout.LayoutParams params_prompt = new RelativeLayout.LayoutParams(width, fontHeight);
        params_prompt.leftMargin = 0;
        params_prompt.topMargin = topHeight - fontHeight;
        rl.addView(redeems, params_prompt);
        U.rotate(redeems, 180, width / 2, fontHeight / 2);

        if (!U.isNull(offerInvs)) {
            // just one scanned
            ArrayList<SObject> lists = CytelixApp.dbHelper.getOfferInv(
                    "id=" + DatabaseUtils.sqlEscapeString(offerInvs), -1);

            if (lists != null && lists.size() > 0) {
                // icon
                String icons = lists.get(0).getField("Icon__c");
                loadInvIcon(0, icons);
                // image
                Bitmap bitmap = CytelixApp.getImage(lists.get(0).getField("RedeemImage__c"));
                if (bitmap != null) {
                    // The redeem image fills the width left of the icon in slot 0, which sits at
                    // the right edge; for width 480 this is 480 - 100 - 40 = 340.
                    int redeemImageWidth = width - imageWidth - 40;
                    ImageView iv = new ImageView(this);
                    iv.setLayoutParams(new AbsListView.LayoutParams(redeemImageWidth, imageWidth));
                    iv.setAdjustViewBounds(false);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iv.setImageBitmap(bitmap);
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                            redeemImageWidth, imageWidth);
                    imageParams.leftMargin = 20;
                    imageParams.topMargin = 5;
                    rl.addView(iv, imageParams);
                    U.rotate(iv, 180, redeemImageWidth / 2, imageWidth / 2);
                }
            }

        }
    }

    /**
     * Shows at most eight earn icons in two rows of four and sets topHeight from the rows used; an
     * empty id list leaves topHeight at 0.
     */
    public void loadOfferInv() {
        if (!U.isNull(offerInvs)) {
            String[] invs = offerInvs.split(",");
            if (invs != null) {
                int num = 8;
                if (invs.length <= 8) {
                    num = invs.length;
                }

                // Rounds up to whole rows: five icons give (5 + 3) / 4 = 2 rows, so topHeight = 2
                // * 110 = 220 with imageWidth 100.
                lineNum = (num + 3) / 4;
                topHeight = lineNum * (imageWidth + 10);

                // color background
                GradientDrawable midBar = U.drewRect(new Rect(0, 0, width, topHeight), 1);
                viewfinderView.addDrewable(midBar);

                for (int i = 0; i < num; i++) {
                    ArrayList<SObject> lists = CytelixApp.dbHelper.getOfferInv("id="
                            + DatabaseUtils.sqlEscapeString(invs[i]), -1);
                    // An id with no database row is skipped but keeps its slot index, so its grid
                    // cell stays empty.
                    if (lists != null && lists.size() > 0) {
                        String icons = lists.get(0).getField("Icon__c");
                        loadInvIcon(i, icons);
                    }
                }
            }
        }
    }

    /**
     * Draws a square scan area below the top area and places the count or redeem label in its
     * lower half and the time in its upper half.
     */
    private void drewOfferInto() {
        ViewfinderView viewfinderView = (ViewfinderView) findViewById(U
                .getId("viewfinder_view"));
        RelativeLayout rl = (RelativeLayout) findViewById(U.getId("viewinfo_view"));

        // mid vtab

        int midWidth = width - padding * 2;
        // Limits the square to the space below the top area so that it fits on screen as well as
        // across it.
        if (midWidth > (height - topHeight - padding * 2)) {
            midWidth = height - topHeight - padding * 2;
        }
        // Centres the square in the space left. For example, with width 480, height 756 and
        // topHeight 220, midWidth is 440, midTop is 220 + (756 - 440 - 220 - 40) / 2 = 248, and
        // the rect runs from 20,248 to 460,688.
        int midTop = topHeight + (height - midWidth - topHeight - padding * 2) / 2;
        Client.dump("midTop=" + midTop);
        Rect midRect = new Rect((width - midWidth) / 2, midTop, width - (width - midWidth) / 2, midTop
                + midWidth);

        GradientDrawable midBar = U.drewRect(midRect, 1);
        viewfinderView.addDrewable(midBar);

        AutoTextView check_num = new AutoTextView(this);
        String appCheckNum = "0";
        if (listType == 0) {
            // earn cytelix and set count
            if (!U.isNull(offerInvs)) {
                String[] invs = offerInvs.split(",");
                // Counts every id in the intent list, including any beyond the eight drawn as
                // icons; the spaces pad the number inside its box.
                appCheckNum = " " + invs.length + " ";
            }

            check_num.setTextColor(Color.WHITE);
        } else {
            appCheckNum = "REDEEM!";
            check_num.setTextColor(Color.RED);
        }
        check_num.setText(appCheckNum);
        check_num.setTypeface(null, Typeface.BOLD);
        check_num.setTextSize(100);

        RelativeLayout.LayoutParams params_num = new RelativeLayout.LayoutParams(
                midRect.width() * 2 / 3, midRect.height() / 2);
        // The box is two thirds of the square's width and centred, since a sixth of the width is
        // left on each side.
        params_num.leftMargin = midRect.left + midRect.width() / 6;
        params_num.topMargin = midRect.top + midRect.height() / 2;
        rl.addView(check_num, params_num);
        // The pivot is the centre of the box: half of its width (two thirds of the square) and
        // half of its height (half the square), so the text turns in place.
        U.rotate(check_num, 180, midRect.width() * 2 / 3 / 2, midRect.height() / 4);

        Date now = new Date();
        // The current time is shown once as the screen is created and does not change while the
        // screen stays open.
        String nows = U.formatDate(now.getTime(), "HH:mm");
        AutoTextView times = new AutoTextView(this);
        times.setText(nows);
        times.setTextColor(Color.WHITE);
        times.setTypeface(null, Typeface.BOLD);
        times.setTextSize(100);

        RelativeLayout.LayoutParams params_time = new RelativeLayout.LayoutParams(
                midRect.width() * 4 / 5, midRect.height() / 2);
        params_time.leftMargin = midRect.left + midRect.width() / 10;
        params_time.topMargin = midRect.top;
        rl.addView(times, params_time);
        U.rotate(times, 180, midRect.width() * 4 / 10, midRect.height() / 4);

    }
}
