package com.allalix.moves.ui.widget;

import android.view.View;
import android.widget.AdapterView;

class TitleSpinnerAdapter$1 implements AdapterView.OnItemClickListener {
    final TitleSpinnerAdapter this$0;

    TitleSpinnerAdapter$1(TitleSpinnerAdapter titlespinneradapter) {
        this.this$0 = titlespinneradapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if(this.this$0.mOnItemClickListener != null) {
            this.this$0.mOnItemClickListener.onItemClick(parent, v, position, id);
        }

        // Always called without a null check, so a wrapped listener must be set before each click.
        // It is cleared after one use, so it fires once.
        this.this$0.mWrappedClickListener.onItemClick(parent, v, position, id);
        this.this$0.mWrappedClickListener = null;
    }
}
