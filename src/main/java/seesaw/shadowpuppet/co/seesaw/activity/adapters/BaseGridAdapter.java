package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;

public abstract class BaseGridAdapter<T> extends RecyclerView.Adapter<BaseGridAdapter<T>.ItemViewHolder> {
    private Context mContext;
    private T mCurrentItem;
    private ArrayList<T> mData;
    private OnItemSelectedListener<T> mListener;

    public BaseGridAdapter(Context context, OnItemSelectedListener<T> listener, ArrayList<T> data, T currentItem) {
        mContext = context;
        mListener = listener;
        mData = data;
        mCurrentItem = currentItem;
    }

    protected Context getContext() {
        return mContext;
    }

    protected T getCurrentItem() {
        return mCurrentItem;
    }

    protected ArrayList<T> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected OnItemSelectedListener<T> getOnItemSelectedListener() {
        return mListener;
    }

    public void setSelected(int newPosition) {
        int currentIndex = mData.indexOf(mCurrentItem);
        if (newPosition == currentIndex) {
            return;
        }

        mCurrentItem = mData.get(newPosition);
        mListener.onItemSelected(mCurrentItem);
        notifyItemChanged(currentIndex);
        notifyItemChanged(newPosition);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_image, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(T item);
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder {

        protected ImageView mImageView;

        ItemViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.grid_item_image);

            itemView.setOnClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                int position = getAdapterPosition();
                setSelected(position);
            });
        }
    }
}
