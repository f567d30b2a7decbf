/*
 * Shows a donations screen as one header row followed by donor rows. Position 0 is the header,
 * bound from the list's first element, which supplies the intro text and payment numbers; each
 * later position p shows list element p − 1 with name, amount and a link opened in a custom tab.
 * The header's donate button opens a dialog of payment methods, and tapping a method opens a
 * second dialog from one of the showAction overloads to copy the number or visit the provider's
 * site. A help button shows an explanation dialog.
 */
package ru.elrelix.app.adapter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.util.List;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.holder.Donations;
import ru.elrelix.app.holder.DonationsHeader;
import ru.elrelix.app.model.DonationsItem;

public class DonationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Both holder fields keep only the holder bound last; they are read just inside
     * onBindViewHolder.
     */
    private Donations DonationsRowHolder;
    private DonationsHeader DonationsHeaderRowHolder;
    private List<DonationsItem> itemsList;
    private Context mContext;

    public DonationsAdapter(Context context, List<DonationsItem> itemsList) {
        this.itemsList = itemsList;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_donation, null);
            holder = new Donations(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.donations_header, null);
            holder = new DonationsHeader(v);
        } else {
            // getItemViewType only returns the two known types, so this branch fires only if those
            // are changed without updating this method.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Donations) {
            DonationsRowHolder = (Donations) holder;
            // Position 1 maps to element 0 and position 3 to element 2, so element 0 feeds both
            // the header and the first donor row.
            final DonationsItem singleItem = itemsList.get(position - 1);
            DonationsRowHolder.name.setText(singleItem.getName());
            DonationsRowHolder.amount.setText(singleItem.getAmount());

            // The marker shows only on the first donor row; it is set in both directions because
            // recycled holders may carry the other state.
            DonationsRowHolder.firstPosition.setVisibility(position == 1 ? View.VISIBLE : View.GONE);

            DonationsRowHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no app can open the link the exception is swallowed and the tap does
                    // nothing.
                    try {
                        Uri uri = Uri.parse(singleItem.getLink());
                        Helper.openCustomTabs(mContext, uri);
                    } catch (ActivityNotFoundException e) {
                        // Nothing can open the link
                    }
                }
            });
        } else if (holder instanceof DonationsHeader) {
            final DonationsItem mainItem = itemsList.get(position);
            DonationsHeaderRowHolder = (DonationsHeader) holder;
            DonationsHeaderRowHolder.text.setText(mainItem.getText());

            DonationsHeaderRowHolder.donateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap on the donate button logs a custom content-view event via Answers.
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putCustomAttribute("Donations", "click donate"));

                    // The context must be the Donations activity, otherwise this cast throws
                    // ClassCastException.
                    View dialoglayout = ((ru.elrelix.app.ui.activity.Donations) mContext).getLayoutInflater().inflate(R.layout.dialog_donate, null);

                    LinearLayout mQiwi = (LinearLayout) dialoglayout.findViewById(R.id.layout_qiwi);
                    LinearLayout mCard = (LinearLayout) dialoglayout.findViewById(R.id.layout_card);
                    LinearLayout mWm = (LinearLayout) dialoglayout.findViewById(R.id.layout_wm);
                    LinearLayout mYm = (LinearLayout) dialoglayout.findViewById(R.id.layout_ym);

                    final TextView qiwi = (TextView) dialoglayout.findViewById(R.id.qiwi_text);
                    final TextView card = (TextView) dialoglayout.findViewById(R.id.card_text);
                    final TextView webmoney = (TextView) dialoglayout.findViewById(R.id.wm_text);
                    final TextView yandexMoney = (TextView) dialoglayout.findViewById(R.id.ym_text);

                    qiwi.setText(mainItem.getQiwi());
                    card.setText(mainItem.getCard());
                    webmoney.setText(mainItem.getWm());
                    yandexMoney.setText(mainItem.getYm());

                    // Qiwi, WebMoney and Yandex Money use the three-argument showAction, which
                    // also offers the provider's site; the card entry below uses the two-argument
                    // one, which only copies.
                    mQiwi.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAction(mContext.getString(R.string.qiwi_number), mainItem.getQiwi(), "https://qiwi.com/");
                                }
                            });
                    mCard.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAction(mContext.getString(R.string.card_number), mainItem.getCard());
                                }
                            });
                    mWm.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAction(mContext.getString(R.string.webmoney_number), mainItem.getWm(), "https://www.webmoney.ru/");
                                }
                            });
                    mYm.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAction(mContext.getString(R.string.yandex_money_number), mainItem.getYm(), "https://money.yandex.ru/");
                                }
                            });

                    // The only button is a positive one that just cancels the dialog; tapping
                    // outside also closes it because it is cancelable.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle("Помощь проекту")
                            .setView(dialoglayout)
                            .setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.setCancelable(true);
                    builder.show();
                }
            });
            DonationsHeaderRowHolder.helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.mecenat_whois)
                            .setMessage(R.string.mecenat_description)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.setCancelable(true);
                    builder.show();
                }
            });
        }
    }

    /**
     * Item 0 copies the number, with a label made of the copy prefix plus the method name; item 1
     * opens the provider's site in a custom tab.
     */
    private void showAction(String name, final String text, final String url) {
        String[] mActionName = new String[]{
                mContext.getString(R.string.copy_donate_number) + name,
                mContext.getString(R.string.visit_website_donate)};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(mActionName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        ClipboardManager clipmanager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("data", text);
                        clipmanager.setPrimaryClip(clip);
                        Toast.makeText(mContext, R.string.copied_donate, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Uri uri = Uri.parse(url);
                        Helper.openCustomTabs(mContext, uri);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * The list has a single entry, so any click copies the number and the clicked index is
     * ignored.
     */
    private void showAction(String name, final String text) {
        String[] mActionName = new String[]{
                mContext.getString(R.string.copy_donate_number) + name};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(mActionName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ClipboardManager clipmanager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("data", text);
                clipmanager.setPrimaryClip(clip);
                Toast.makeText(mContext, R.string.copied_donate, Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    @Override
    public int getItemCount() {
        // One extra position for the header: n list elements give n + 1 rows.
        return (itemsList.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    /**
     * Only position 0 is the header; every other position is a donor row.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

}
