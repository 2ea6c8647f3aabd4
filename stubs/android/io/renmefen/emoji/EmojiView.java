// Stand-in for the emoji panel io.renmefen.emoji.EmojiView: a grid of the Unicode emoticons
// (U+1F600 to U+1F64F) drawn as text, above a backspace key. A tap on an emoji calls
// EventListener.onEmojiSelected with its code point in hex ("1f600"); the key calls onBackspace.
// Without a set height it is 220dp high. It uses no resources.
package io.renmefen.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmojiView extends LinearLayout {

    private static final int FIRST = 0x1F600;
    private static final int LAST = 0x1F64F;

    public interface EventListener {
        void onBackspace();

        void onEmojiSelected(String res);
    }

    private EventListener mEventListener;

    public EmojiView(Context context) {
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return LAST - FIRST + 1;
            }

            @Override
            public Object getItem(int position) {
                return FIRST + position;
            }

            @Override
            public long getItemId(int position) {
                return FIRST + position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : emojiText(parent.getContext());
                view.setText(new String(Character.toChars(FIRST + position)));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEventListener != null) {
                    mEventListener.onEmojiSelected(Integer.toHexString(FIRST + position));
                }
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        TextView backspace = emojiText(context);
        backspace.setText("\u232B");
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    mEventListener.onBackspace();
                }
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        addView(backspace, params);
    }

    private TextView emojiText(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = (int) (220 * getResources().getDisplayMetrics().density);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
