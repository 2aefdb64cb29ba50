package com.dorralio.livesafesdk.chat;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.tip.Tip;

/**
 * Basic ViewHolder for a Chat object.
 */
abstract class ChatViewHolder extends RecyclerView.ViewHolder {

    public ChatViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds a Chat to this view.
     * @param chat users chat object
     */
    abstract void onBind(Chat chat);

    /**
     * Shows an error indicator for this chat.
     * Does nothing for the TipDetails viewholder.
     */
    abstract void showError();

    abstract void hideError();

    /**
     * Single view for the badge at the very top of the chat view
     */
    static final class TipDetails extends ChatViewHolder {
        //views
        private ChatTipDetailsView chatTipDetailsView;
        private ImageView iconView;

        public TipDetails(View itemView) {
            super(itemView);

            chatTipDetailsView = (ChatTipDetailsView) itemView.findViewById(R.id.chatTipDetailsView);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
        }

        @Override
        final void onBind(Chat chat) {
            // The TipDetails row takes its tip from the chat, so that chat's tip must not be null.
            Tip tip = chat.getTip();
            chatTipDetailsView.setTip(tip);

            //icon
            final boolean hasIcon = !TextUtils.isEmpty(tip.type.icon);
            // With no icon URL Glide is not called, and a recycled row keeps whatever image it
            // last showed.
            if (hasIcon) {
                //show icon
                Glide.with(iconView.getContext()).load(tip.type.icon).into(iconView);
            }
        }

        @Override
        final void showError() {
            //do nothing. no chat can be sent through the TipDetailsView.
        }

        @Override
        final void hideError() {
            //as before, do nothing
        }
    }

    /**
     * Single view for the center of the chat view.
     */
    final static class Center extends ChatViewHolder {
        private TextView tvChatText;
        private TextView tvTime;

        public Center(View itemView) {
            super(itemView);

            tvChatText = (TextView) itemView.findViewById(R.id.tvChatText);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        }

        @Override
        final void onBind(Chat chat) {
            //populate the date and the message
            tvTime.setText(chat.getReadableDate());
            tvChatText.setText(chat.getMessage());
        }

        @Override
        final void showError() {
            //do nothing
        }

        @Override
        final void hideError() {
            //also do nothing
        }
    }

    /**
     * Single view for the right side of the chat view.
     */
    final static class Right extends ChatViewHolder {
        private TextView tvChatText;
        private TextView tvTime;
        private ContactInitialView contactInitialView;
        private View errorIcon;

        public Right(View itemView) {
            super(itemView);

            tvChatText = (TextView) itemView.findViewById(R.id.tvChatText);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            errorIcon = itemView.findViewById(R.id.errorIcon);
            contactInitialView = (ContactInitialView) itemView.findViewById(R.id.initials_view);
        }

        @Override
        final void onBind(Chat chat) {
            tvTime.setText(chat.getReadableDate());
            // Links in the message text become clickable; Linkify.ALL covers web, email, phone and
            // map addresses. The mask applies to text set after it.
            tvChatText.setAutoLinkMask(Linkify.ALL);
            tvChatText.setText(chat.getMessage());

            //populate the ContactInitialView with initials
            contactInitialView.populateView(chat.getSenderName());
        }

        /**
         * Only the Right holder shows an error; the other holders ignore showError and hideError.
         */
        @Override
        final void showError() {
            //show the error icon and hide the date
            errorIcon.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the time's space in the layout, so the row does not change size
            // while the error icon shows.
            tvTime.setVisibility(View.INVISIBLE);
        }

        @Override
        final void hideError() {
            //hide the error icon and show the date again
            errorIcon.setVisibility(View.INVISIBLE);
            tvTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Single view for the left side of the chat view
     */
    final static class Left extends ChatViewHolder {

        private TextView tvChatText;
        private TextView tvTime;
        private ContactInitialView contactInitialView;

        public Left(View itemView) {
            super(itemView);

            tvChatText = (TextView) itemView.findViewById(R.id.tvChatText);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            contactInitialView = (ContactInitialView) itemView.findViewById(R.id.initials_view);
        }

        @Override
        final void onBind(Chat chat) {
            tvTime.setText(chat.getReadableDate());
            tvChatText.setAutoLinkMask(Linkify.ALL);
            tvChatText.setText(chat.getMessage());
            // Left rows set white text; other holders keep the layout's text color.
            tvChatText.setTextColor(Color.WHITE);

            //populate the ContactInitialView
            contactInitialView.populateView(chat.getSenderName());
        }

        @Override
        final void showError() {
            //do nothing
        }

        @Override
        final void hideError() {
            //also do nothing
        }
    }
}
