/*
 * Feeds a RecyclerView slider of game cards from a GCDataModel, scaling each inflated card so it
 * fills the list's cross axis minus the margin on both sides. onCreateViewHolder computes one
 * scale factor per holder and applies it to the card's layout params, child sizes, margins,
 * paddings and text sizes. It also caches colors, resources and context in adapter fields that
 * onBindViewHolder later reads. Binding takes bitmaps from the model, asks the model to load
 * whatever is missing, and hides the card until everything it needs is present. View types mark
 * the first and last positions so those cards get an outer margin that centres them at either end
 * of the scroll.
 */
package games.my.mrgs.gc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.gc.utils.GCStringUtils;
import games.my.mrgs.utils.optional.Optional;

public class GCSliderAdapter extends RecyclerView.Adapter<GCSliderAdapter.GCSliderViewHolder> {
    private final GCDataModel model;
    private final int margin;
    private final OnItemClickListener listener;
    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder; only their
     * being distinct matters.
     */
    private final int FIRST_ITEM = 0;
    private final int LAST_ITEM = 1;
    private final int DEFAULT_ITEM = 2;
    /**
     * These four are filled in by onCreateViewHolder on every holder creation and read by
     * onBindViewHolder; RecyclerView creates a holder before it binds one, so they are set by the
     * first bind.
     */
    private int midnightBlue;
    private int shinyBlue;
    private Resources resources;
    private Context context;

    /**
     * margin is in pixels and goes on all four sides of each card, except the outer side of the
     * first and last cards.
     */
    public GCSliderAdapter(GCDataModel model, OnItemClickListener listener, int margin) {
        this.model = model;
        this.listener = listener;
        this.margin = margin;
    }

    @Override
    public GCSliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The scroll axis picks the parent dimension that drives scaling: a vertical list scales
        // to the parent width, a horizontal one to the parent height. The cast needs the adapter
        // to be attached to a RecyclerView that has a layout manager.
        boolean isHorizontal = ((RecyclerView) parent).getLayoutManager().canScrollHorizontally();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gcslider_item, parent, false);
        GCSliderViewHolder viewHolder = new GCSliderViewHolder(view, listener);

        // The item layout's own width and height are read as fixed pixel sizes, and the factor
        // below divides by them, so the layout must give positive sizes rather than match or wrap
        // constants.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        //коэффициент сжатия ресурсов
        if (!isHorizontal) {
            // Example: parent width 1080, margin 20 and layout width 520 give diff (1080 - 40) /
            // 520 = 2.0, so the card becomes 1040 wide and twice as tall; the int fields are
            // truncated after the multiplication.
            viewHolder.diff = ((float) parentWidth - 2f * (float) margin) / (float) lp.width;
            lp.width *= viewHolder.diff;
            lp.height *= viewHolder.diff;

            if (viewType == FIRST_ITEM) {
                // Half the leftover parent height above the first card centres it vertically when
                // the list is at its start; the last card mirrors this below itself.
                lp.topMargin = (parentHeight - lp.height) / 2;
                lp.bottomMargin = margin;
            } else if (viewType == LAST_ITEM) {
                lp.topMargin = margin;
                lp.bottomMargin = (parentHeight - lp.height) / 2;
            } else {
                lp.bottomMargin = lp.topMargin = margin;
            }
            lp.rightMargin = lp.leftMargin = margin;
        } else {
            // Same scaling against the height for a horizontal list; the first and last cards get
            // half the leftover width on their outer side.
            viewHolder.diff = ((float) parentHeight - 2f * (float) margin) / (float) lp.height;
            lp.width *= viewHolder.diff;
            lp.height *= viewHolder.diff;

            if (viewType == FIRST_ITEM) {
                lp.leftMargin = (parentWidth - lp.width) / 2;
                lp.rightMargin = margin;
            } else if (viewType == LAST_ITEM) {
                lp.leftMargin = margin;
                lp.rightMargin = (parentWidth - lp.width) / 2;
            } else {
                lp.rightMargin = lp.leftMargin = margin;
            }
            lp.bottomMargin = lp.topMargin = margin;
        }

        // The params were changed in place, and setting them back makes the view lay out again
        // with the scaled values.
        view.setLayoutParams(lp);

        //масштабируем высоту, боковые отступы и шрифт описания
        RelativeLayout.LayoutParams buttonLP = (RelativeLayout.LayoutParams)
                viewHolder.description.getLayoutParams();
            // Only the height and the horizontal padding of the description are scaled; its top
            // and bottom padding keep their inflated values.
            buttonLP.height *= viewHolder.diff;
            viewHolder.description.setPadding((int) (viewHolder.description.getPaddingLeft() * viewHolder.diff),
                    viewHolder.description.getPaddingTop(),
                    (int) (viewHolder.description.getPaddingRight() * viewHolder.diff),
                    viewHolder.description.getPaddingBottom());
        float textSize = viewHolder.description.getTextSize();
        // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX; diff is then
        // applied exactly once, with no second density scaling by the platform.
        viewHolder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * viewHolder.diff);
        viewHolder.description.setLayoutParams(buttonLP);


        //изменяем размер аватарки, отступы рейтинга и названия
        buttonLP = (RelativeLayout.LayoutParams) viewHolder.avatar.getLayoutParams();
        // The avatar is scaled in size and in its left and top offsets; the rating bar and title
        // below get only their margins scaled, and the rating bar's own size stays as inflated.
        buttonLP.height *= viewHolder.diff;
        buttonLP.width *= viewHolder.diff;
        buttonLP.leftMargin *= viewHolder.diff;
        buttonLP.topMargin *= viewHolder.diff;
        viewHolder.avatar.setLayoutParams(buttonLP);

        buttonLP = (RelativeLayout.LayoutParams) viewHolder.ratingBar.getLayoutParams();
        buttonLP.leftMargin *= viewHolder.diff;
        viewHolder.ratingBar.setLayoutParams(buttonLP);

        buttonLP = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
        buttonLP.leftMargin *= viewHolder.diff;
        buttonLP.topMargin *= viewHolder.diff;
        viewHolder.title.setLayoutParams(buttonLP);
        // padding is reused from here on as a scratch variable that holds text sizes.
        float padding = viewHolder.title.getTextSize();
        viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * viewHolder.diff);


        //изменяем высоту кнопки

        buttonLP = (RelativeLayout.LayoutParams) viewHolder.button.getLayoutParams();
        // The bonus button is scaled in size, bottom margin and text size, but not in padding.
        buttonLP.height *= viewHolder.diff;
        buttonLP.width *= viewHolder.diff;
        buttonLP.bottomMargin *= viewHolder.diff;
        padding = viewHolder.button.getTextSize();
        viewHolder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * viewHolder.diff);
        viewHolder.button.setLayoutParams(buttonLP);

        //изменяем высоту и положение значка
        buttonLP = (RelativeLayout.LayoutParams) viewHolder.gameStatus.getLayoutParams();
        // Only the height and top margin of the status label are scaled; its width is left as
        // inflated.
        buttonLP.height *= viewHolder.diff;
        buttonLP.topMargin *= viewHolder.diff;

        viewHolder.gameStatus.setLayoutParams(buttonLP);

            //изменяем размер и отступ окончания плашки статуса
            buttonLP = (RelativeLayout.LayoutParams) viewHolder.statusEnd.getLayoutParams();
            buttonLP.height *= viewHolder.diff;
            buttonLP.width *= viewHolder.diff;
            buttonLP.topMargin *= viewHolder.diff;
            viewHolder.statusEnd.setLayoutParams(buttonLP);


            // The status, registration and last-login texts get the same pixel-size scaling, and
            // the two time labels have only their horizontal padding scaled, as the description
            // does.
            padding = viewHolder.gameStatus.getTextSize();
            viewHolder.gameStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * viewHolder.diff);
            padding = viewHolder.registerTime.getTextSize();
            viewHolder.registerTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * viewHolder.diff);
            padding = viewHolder.loginTime.getTextSize();
            viewHolder.loginTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * viewHolder.diff);

            viewHolder.registerTime.setPadding((int) (viewHolder.registerTime.getPaddingLeft() * viewHolder.diff),
                    viewHolder.registerTime.getPaddingTop(),
                    (int) (viewHolder.registerTime.getPaddingRight() * viewHolder.diff),
                    viewHolder.registerTime.getPaddingBottom());

            viewHolder.loginTime.setPadding((int) (viewHolder.loginTime.getPaddingLeft() * viewHolder.diff),
                    viewHolder.loginTime.getPaddingTop(),
                    (int) (viewHolder.loginTime.getPaddingRight() * viewHolder.diff),
                    viewHolder.loginTime.getPaddingBottom());

        // Overwritten on each creation; every holder of this adapter reads the same values at bind
        // time.
        midnightBlue = parent.getContext().getResources().getColor(R.color.midnight_blue);
        shinyBlue = parent.getContext().getResources().getColor(R.color.shiny_blue);
        resources = parent.getContext().getResources();
        context = parent.getContext();
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final GCSliderViewHolder holder, final int position) {
        // Each Optional is empty while the model has no bitmap yet for this position; the
        // completion flag is then set to true and is cleared below by any missing piece.
        Optional<Bitmap> avatar = model.getAvatarAtPosition(position);
        Optional<Bitmap> background = model.getImageAtPosition(position);
        Optional<Bitmap> bonusIcon = model.getBonusIconAtPosition(position);

        //предварительно считаем, что загрузка была закончена
        model.setCompleteLoaded(position, true);
        // Tags the card with its position as a String, not an Integer.
        holder.itemView.setTag("" + position);

        //заполняем вьюшку
        if (avatar.isPresent()) {
            holder.avatar.setImageBitmap(avatar.get());
        } else {
            // A missing bitmap starts a load request and clears the completion flag, so a single
            // missing piece is enough to hide the card.
            model.loadAvatar(position);
            //запрашиваем загрузку аватарок
            model.setCompleteLoaded(position, false);
        }

        if (background.isPresent()) {
            holder.background.setImageBitmap(background.get());
        } else {
            model.loadImage(position);
            //загрузка не завершена
            model.setCompleteLoaded(position, false);
        }

        // The bonus icon counts only when the model says this position has one; holder.diff, the
        // card's scale factor, goes along with the load request.
        if (model.hasBonusIcon(position)) {
            //запрашиваем загрузку иконки бонуса
            if (!bonusIcon.isPresent()){
                model.loadBonusIconAtPosition(position, holder.diff);
                model.setCompleteLoaded(position, false);
            }
        }
        //если нет аватарки или бэкграунда, отключаем вьюшку
        if (model.isCompleteLoaded(position)) {
            //проявим вьюшку
            holder.itemView.setVisibility(View.VISIBLE);
            // gameStat is hidden first because holders are recycled. It is shown again only for
            // registered games and hidden once more if a bonus button takes its place, so a card
            // shows at most one of the two.
            holder.gameStat.setVisibility(View.GONE);
            holder.title.setText(model.getTitle(position));
            holder.description.setText(model.getDescription(position));
            holder.ratingBar.setRating(model.getRating(position));

            if (model.isRegistered(position)) {
                //мы уже зарегистрированы в игре
                holder.gameStat.setVisibility(View.VISIBLE);
                holder.gameStatus.setText(resources.getString(R.string.installed_game));
                // Both times are formatted by GCStringUtils, with the flag true for the last-login
                // form, and trimmed before they are paired with their captions.
                String regTime = GCStringUtils.formatRegisterTime(model.getRegisteredTime(position), false, resources).trim();
                String loginTime = GCStringUtils.formatRegisterTime(model.getLastLoginTime(position), true, resources).trim();
                // The time goes on the first line in shinyBlue and the caption on the second line
                // in midnightBlue.
                setTwoColorText(regTime, shinyBlue, resources.getString(R.string.already_in_game), midnightBlue, holder.registerTime);
                setTwoColorText(loginTime, shinyBlue, resources.getString(R.string.last_login), midnightBlue, holder.loginTime);
            } else {
                holder.gameStatus.setText(resources.getString(R.string.new_game));
            }
            //проверяем, доступен ли бонус
            if (model.isBonusAvailable(position)) {
                //надо скрыть game_stat и показать кнопку бонуса
                holder.gameStat.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);
                String title = model.getBonusTitle(position);
                if (model.hasBonusIcon(position)) {
                    SpannableString spannableString = new SpannableString(title);
                    // bonusIcon.get() is reached only for a card that counts as complete, which
                    // needs isCompleteLoaded to report false for any position whose icon was
                    // missing above.
                    ImageSpan imageSpan = new ImageSpan(context, bonusIcon.get());
                    // The icon covers the title characters from getBonusIconStartPos up to
                    // getBonusIconEndPos; INCLUSIVE_EXCLUSIVE makes text inserted at the start
                    // join the span.
                    spannableString.setSpan(imageSpan, model.getBonusIconStartPos(position), model.getBonusIconEndPos(position), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.button.setText(spannableString);
                } else {
                    holder.button.setText(title);
                }
            } else {
                holder.button.setVisibility(View.GONE);
            }

        } else {
            // An incomplete card is set to GONE and takes no space in the list.
            holder.itemView.setVisibility(View.GONE);
        }
    }

    private void setTwoColorText(String text1, int color1, String text2, int color2, TextView tv) {
        // Example: text1 "5 days" and text2 "in game" give "5 days\nin game"; the first span
        // covers 0 to 6 and the second 6 to the end, so the newline takes the second color.
        String text = text1 + "\n" + text2;
        Spannable spanText = new SpannableString(text);
        spanText.setSpan(new ForegroundColorSpan(color1), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(color2), text1.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spanText);
    }

    @Override
    public int getItemCount() {
        return model.getItemsCount();
    }

    @Override
    public int getItemViewType(int position) {
        // A one-item list returns FIRST_ITEM because position 0 is tested before the last-position
        // check; with two items, positions 0 and 1 are FIRST and LAST.
        return (position == 0)
                ? FIRST_ITEM
                : (position == getItemCount() - 1)
                ? LAST_ITEM
                : DEFAULT_ITEM;
    }


    /**
     * Holds the card's child views, looked up once at creation, and the scale factor that
     * onCreateViewHolder computed for this holder.
     */
    static class GCSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView background;
        ImageView avatar;
        TextView title;
        RatingBar ratingBar;
        TextView button;
        TextView description;

        OnItemClickListener clickListener;
        View gameStat;
        TextView gameStatus;
        ImageView statusEnd;
        TextView registerTime;
        TextView loginTime;

        /**
         * Set once in onCreateViewHolder; the child views are already scaled by it, so a rebind
         * must not scale them again.
         */
        float diff;

        GCSliderViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            clickListener = listener;
            // The whole card is the click target, with this holder as its handler.
            itemView.setOnClickListener(this);
            background = (ImageView) itemView.findViewById(R.id.background);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            title = (TextView) itemView.findViewById(R.id.game_title);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating);
            button = (TextView) itemView.findViewById(R.id.bonus_button);
            description = (TextView) itemView.findViewById(R.id.game_description);
            registerTime = (TextView) itemView.findViewById(R.id.game_registered);
            loginTime = (TextView) itemView.findViewById(R.id.game_last_login);
            gameStat = itemView.findViewById(R.id.game_stat);
            gameStatus = (TextView) itemView.findViewById(R.id.game_status);
            statusEnd = (ImageView) itemView.findViewById(R.id.gc_end);
        }


        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the card's position at click time, which can differ from
            // the one it was bound at if the data has changed since.
            clickListener.onSliderItemClick(getAdapterPosition());
        }
    }

    public interface OnItemClickListener {
        public void onSliderItemClick(int position);
    }


}
