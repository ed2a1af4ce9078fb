/*
 * Extends the platform list with a pull-to-refresh header above the rows and a "load more" footer
 * below them, both built in code at construction time. The header is measured once and hidden by a
 * negative top padding equal to its height. Touch moves, while the first visible item is at index
 * 0, drive a state machine that grows the padding in step with the finger and switches between the
 * pull, release and refreshing states. Releasing past the threshold calls the registered listener,
 * and the caller must later call onRefreshComplete to hide the header again. The footer swaps its
 * button for a spinning image between startLoadMore and endLoadMore, which the caller also
 * invokes.
 */
package as.relistic.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Date;

public class ListView extends android.widget.ListView implements
AbsListView.OnScrollListener
{
    /**
     * Kept so initRefresh and initMore can build child views; init sets it before calling either.
     */
    private Context context = null;
    private final static String TAG = "listview";
    /**
     * 放开刷新
     */
    public final static int REFRESH_To_RELEASE = 0;
    /**
     * 下拉刷新
     */
    public final static int REFRESH_To_PULL = 1;
    /**
     * 松开后正在刷新
     */
    public final static int REFRESH_REFRESHING = 2;
    /**
     * 正常状态
     */
    public final static int REFRESH_DONE = 3;
    /**
     * 正在加载
     */
    public final static int REFRESH_LOADING = 4;
    
    /**
     * Finger travel is divided by this to get how far the header is revealed, so the drag needed
     * is three times the header height: with a height of 90 the release state needs 270 px of
     * downward movement.
     */
    private final static int RATIO = 3;

    private LayoutInflater inflater;

    private LinearLayout headerView;
    private TextView txt_refresh_tips;
    private TextView txt_refresh_lastUpdated;
    private ImageView img_refresh_arrow;

    private RotateAnimation anim_refresh; // 向上
    private RotateAnimation anim_refresh_reverse; // 向下

    /**
     * True once startY holds the baseline for the current gesture; cleared on ACTION_UP.
     */
    private boolean isRecored;

    /**
     * Filled by measureView in initRefresh; the height is both the hidden offset and the release
     * threshold, while the width is only logged.
     */
    private int headerContentWidth;
    private int headerContentHeight;

    /**
     * Y of the touch at which the drag baseline was taken, captured only while the list is at its
     * top.
     */
    private int startY;
    /**
     * Updated by onScroll; drags are tracked only while it is 0, meaning the header row is the
     * first visible item.
     */
    public int firstItemIndex;
    /**
     * Holds one of the REFRESH_ constants and starts as REFRESH_DONE in initRefresh.
     */
    private int refresh_state;

    /**
     * Set on entering REFRESH_To_RELEASE so a later drop back into REFRESH_To_PULL plays the
     * reverse arrow turn once; cleared there and on ACTION_UP.
     */
    private boolean isBack;

    private OnRefreshListener refreshListener;

    /**
     * Gates the whole gesture handling in onTouchEvent; it becomes true only through
     * setOnRefreshListener.
     */
    private boolean isRefreshable;
    
    private LinearLayout footerView;
    private LinearLayout footerView_layout;
    private View footerView_more;
    private View footerView_wait;
    private ImageView  img_loading_footer;
    private Animation anim_loading_footer;
    /**
     * Background of the footer while idle; color_wait is used while loading. Both are passed to
     * Color.parseColor when applied, which throws IllegalArgumentException for an unknown color
     * string.
     */
    private String color_more="#cccccc";
    private String color_wait="#333333";
    private String lastText_default="没有数据了";
    private String moreText_default="加载更多";
    private Drawable drawable_loading;
    private Drawable drawable_arrow;
    /**
     * Public so the caller can attach its own click handling; the class itself sets no click
     * listener on it.
     */
    public Button button_more;
    
    
    public ListView(Context context)
    {
    		super(context);
        // Both constructors go through init, so the header and footer exist however the view is
        // created.
        init(context);
    }

    public ListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
    	// The order below matters: both drawables must be loaded, and headerView and footerView
    	// created, before initRefresh and initMore add children and use the images.
    	this.context=context;
        // 头部
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setGravity(Gravity.CENTER);
        headerView.setBackgroundColor(Color.parseColor("#333333"));
        
        footerView=  new LinearLayout(context);
        footerView.setOrientation(LinearLayout.VERTICAL);
        footerView.setGravity(Gravity.CENTER);
        
        // The images are read as Java classpath resources through the context's class, not through
        // the asset manager.
        InputStream is_loading = context.getClass().getResourceAsStream("/assets/as_common_rotate.png");
        drawable_loading=Drawable.createFromStream(is_loading, "");
        InputStream is_arrow = context.getClass().getResourceAsStream("/assets/as_common_arrow.png");
        drawable_arrow=Drawable.createFromStream(is_arrow, "");
        initRefresh();
        initMore();
    }

	private void initMore()
	{
		 //更多footer
        button_more = new Button(context);
        button_more.setText("显示更多");
        button_more.setTextColor(Color.parseColor("#333333"));
        button_more.setTextSize(16);
        button_more.setBackgroundColor(Color.parseColor("#00ffffff"));
        
        
        img_loading_footer= new ImageView(context);
        img_loading_footer.setBackgroundDrawable(drawable_loading);
        img_loading_footer.setVisibility(View.GONE);
        
       // Pivot is given in absolute pixels, 20 by 20, which is the centre of the 40 by 40 image
       // added to the footer below.
       anim_loading_footer = new RotateAnimation(0, 360, 20, 20);
       anim_loading_footer.setRepeatCount(Animation.INFINITE);
       anim_loading_footer.setDuration(1000);
       anim_loading_footer.setRepeatMode(Animation.RESTART);
       // A linear interpolator keeps the spin at a constant speed across the endless restarts.
       anim_loading_footer.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.linear_interpolator));
        
	    footerView_layout= new LinearLayout(context);
        footerView_layout.setOrientation(LinearLayout.VERTICAL);
        footerView_layout.setBackgroundColor(Color.parseColor(color_more));
        
        footerView_layout.setGravity(Gravity.CENTER);
        // Button and spinner share this layout; startLoadMore and endLoadMore keep exactly one of
        // them visible.
        footerView_layout.addView(button_more,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        footerView_layout.addView(img_loading_footer,new LinearLayout.LayoutParams(40, 40));
        footerView.addView(footerView_layout,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,80));
        // Adding the header and footer in the constructor places them before any setAdapter call,
        // which older ListView versions require.
        this.addFooterView(footerView);
		
	}
	/**
	 * Reapplies the current idle color without changing either stored color.
	 */
	public void setMore()
	{
		setMore(color_more,color_wait);
	}
	/**
	 * Only the idle color is shown at once; the wait color takes effect on the next startLoadMore.
	 */
	public void  setMore(String bgColor_default,String bgColor_wait)
	{
		this.color_more=bgColor_default;
		this.color_wait=bgColor_wait;
		footerView_layout.setBackgroundColor(Color.parseColor(color_more));
	}
	/**
	 * Only the inner layout is hidden, so the footer row stays in the list; startLoadMore makes it
	 * visible again, endLoadMore does not.
	 */
	public void hideMore()
	{
		footerView_layout.setVisibility(View.GONE);
	}
	
	public void startLoadMore()
	{
		footerView_layout.setVisibility(View.VISIBLE);
        button_more.setVisibility(View.GONE);
        img_loading_footer.setVisibility(View.VISIBLE);
        img_loading_footer.startAnimation(anim_loading_footer);
        footerView_layout.setBackgroundColor(Color.parseColor(color_wait));
	}
	
	/**
	 * isLast picks the button text: true gives "没有数据了", false gives "加载更多", replacing the initial
	 * "显示更多".
	 */
	public void endLoadMore(boolean isLast)
	{
		endLoadMore(isLast,lastText_default);
	}
	
	public void endLoadMore(boolean isLast,String lastText)
	{
		// Stops the spin before hiding the image so the animation does not keep running on a gone
		// view.
		img_loading_footer.clearAnimation();
		button_more.setVisibility(View.VISIBLE);
		img_loading_footer.setVisibility(View.GONE);
		footerView_layout.setBackgroundColor(Color.parseColor(color_more));
		// The button is shown again in both cases, so with isLast it stays visible and keeps any
		// click handling.
		if(isLast)
		{
			button_more.setText(lastText);
		}
		else
		{
			button_more.setText(moreText_default);
		}
	}

    private void initRefresh()
    {
        img_refresh_arrow = new ImageView(context);
        img_refresh_arrow.setMinimumWidth(70);
        img_refresh_arrow.setMinimumHeight(50);
        img_refresh_arrow.setImageDrawable(drawable_arrow);
 
        headerView.addView(img_refresh_arrow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        txt_refresh_tips = new TextView(context);
        txt_refresh_tips.setTextColor(Color.parseColor("#ffffff"));
        txt_refresh_tips.setTextSize(20);
        txt_refresh_tips.setText("下拉刷新");
        headerView.addView(txt_refresh_tips, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    	 txt_refresh_lastUpdated = new TextView(context);
         txt_refresh_lastUpdated.setTextColor(Color.parseColor("#cccccc"));
         txt_refresh_lastUpdated.setTextSize(10);
         txt_refresh_lastUpdated.setText("上次更新");
         headerView.addView(txt_refresh_lastUpdated, new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        
        // The header is not attached or laid out yet, so it is measured by hand; the height then
        // hides it: with a height of 90, a top padding of -90 pushes all its content above the top
        // edge.
        measureView(headerView);
        headerContentHeight = headerView.getMeasuredHeight();
        headerContentWidth = headerView.getMeasuredWidth();
        headerView.setPadding(0, -1 * headerContentHeight, 0, 0);
        headerView.invalidate();

        Log.v("size", "width:" + headerContentWidth + " height:"
                + headerContentHeight);

        // Passing false makes the header row not selectable.
        this.addHeaderView(headerView, null, false);
        // The list is its own scroll listener; a caller replacing it with setOnScrollListener
        // would stop firstItemIndex from updating and break pull detection.
        this.setOnScrollListener(this);
        
        // 箭头一开始向上
        anim_refresh = new RotateAnimation(0,-180, 
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim_refresh.setInterpolator(new LinearInterpolator());
        anim_refresh.setDuration(250);
        anim_refresh.setFillAfter(true);
        // 箭头一开始向下
        anim_refresh_reverse = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim_refresh_reverse.setInterpolator(new LinearInterpolator());
        anim_refresh_reverse.setDuration(200);
        anim_refresh_reverse.setFillAfter(true);
        
        refresh_state = REFRESH_DONE;
        isRefreshable = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisiableItem,
            int visibleItemCount, int totalItemCount)
    {
        firstItemIndex = firstVisiableItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Without a listener the event goes straight to the base class with no header handling.
        if (isRefreshable)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The baseline is taken on DOWN only if the list is already at its top;
                    // otherwise MOVE takes it once the list scrolls to the top.
                    if (firstItemIndex == 0 && !isRecored)
                    {
                        isRecored = true;
                        startY = (int) event.getY();
                        Log.v(TAG, "在down时候记录当前位置‘");
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A release during a refresh changes nothing; the header stays open until
                    // onRefreshComplete.
                    if (refresh_state != REFRESH_REFRESHING&&refresh_state!=REFRESH_LOADING)
                    {
                        // Released short of the threshold: the header is hidden. This runs before
                        // the next check, and because the state becomes REFRESH_DONE the release
                        // branch cannot also fire.
                        if (refresh_state == REFRESH_To_PULL)
                        {
                            refresh_state = REFRESH_DONE;
                            changeHeaderViewByState();
                            Log.v(TAG, "由下拉刷新状态，到done状态");
                        }
                        if (refresh_state == REFRESH_To_RELEASE)
                        {
                            // REFRESH_REFRESHING sets the padding to 0, keeping the header fully
                            // open, and the listener is then called synchronously on the touch
                            // thread.
                            refresh_state = REFRESH_REFRESHING;
                            changeHeaderViewByState();
                            onRefresh();
                            Log.v(TAG, "由松开刷新状态，到done状态");
                        }
                    }
                    isRecored = false;
                    isBack = false;

                    break;

                case MotionEvent.ACTION_MOVE:
                    // tempY - startY is the drag distance, positive when the finger has moved
                    // down.
                    int tempY = (int) event.getY();

                    if (!isRecored && firstItemIndex == 0)
                    {
                        Log.v(TAG, "在move时候记录下位置");
                        isRecored = true;
                        startY = tempY;
                    }

                    // The state checks below are separate ifs, so one MOVE can pass through
                    // several: from REFRESH_DONE a downward move becomes REFRESH_To_PULL and gets
                    // its padding set in the same event.
                    if (refresh_state != REFRESH_REFRESHING && isRecored &&refresh_state!=REFRESH_LOADING)
                    {
                        // 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动
                        // 可以松手去刷新了
                        if (refresh_state == REFRESH_To_RELEASE)
                        {

                            // Pinning the selection to row 0 stops the list from scrolling while
                            // the header padding changes.
                            setSelection(0);

                            // 往上推了推到屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
                            if (((tempY - startY) / RATIO < headerContentHeight)
                                    && (tempY - startY) > 0)
                            {
                                refresh_state = REFRESH_To_PULL;
                                changeHeaderViewByState();
                                Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
                            }
                            // 一下子推到顶了
                            else if (tempY - startY <= 0)
                            {
                                refresh_state = REFRESH_DONE;
                                changeHeaderViewByState();
                                Log.v(TAG, "由松开刷新状态转变到done状态");
                            }
                        }
                        // 还没有到达显示松开刷新的时候,DOne或者是下拉刷新状态
                        if (refresh_state == REFRESH_To_PULL)
                        {
                            setSelection(0);
                            // 下拉到可以进入RELEASE_TO_REFRESH的状态
                            if ((tempY - startY) / RATIO >= headerContentHeight)
                            {
                                refresh_state = REFRESH_To_RELEASE;
                                isBack = true;
                                changeHeaderViewByState();
                                Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
                            }

                            else if (tempY - startY <= 0)
                            {
                                refresh_state = REFRESH_DONE;
                                changeHeaderViewByState();

                                Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
                            }
                        }

                        // done状态下
                        if (refresh_state == REFRESH_DONE)
                        {
                            // Any downward movement from the resting state starts a pull.
                            if (tempY - startY > 0)
                            {
                                refresh_state = REFRESH_To_PULL;
                                changeHeaderViewByState();
                            }
                        }

                        // 更新headview的size
                        if (refresh_state == REFRESH_To_PULL)
                        {
                            // Padding is -height plus drag/3: with a height of 90 and a drag of
                            // 120, padding is -50, so 40 px of header show.
                            headerView.setPadding(0, -1 * headerContentHeight
                                    + (tempY - startY) / RATIO, 0, 0);

                        }

                        // 更新headview的paddingTop
                        if (refresh_state == REFRESH_To_RELEASE)
                        {
                            // Past the threshold the padding turns positive: a drag of 300 gives
                            // 100 - 90 = 10, so the header is fully shown with a 10 px gap above
                            // it.
                            headerView.setPadding(0, (tempY - startY) / RATIO
                                    - headerContentHeight, 0, 0);
                        }

                    }

                    break;
            }
        }
        // Every event still reaches the base class, so normal scrolling and clicks keep working.
        return super.onTouchEvent(event);
    }

    /**
     * 当状态改变时候，调用该方法，以更新界面
     */
    private void changeHeaderViewByState()
    {
        // Applies the visuals for the current state; padding is set here only for refreshing and
        // resting, while the two pull states get theirs from onTouchEvent.
        switch (refresh_state)
        {
            case REFRESH_To_RELEASE:
            	img_refresh_arrow.setVisibility(View.VISIBLE);
            	txt_refresh_tips.setVisibility(View.VISIBLE);
            	txt_refresh_lastUpdated.setVisibility(View.VISIBLE);
                // Clearing first makes the turn start again from its begin angle.
                img_refresh_arrow.clearAnimation();
                img_refresh_arrow.startAnimation(anim_refresh);
                txt_refresh_tips.setText("松开刷新");

                break;
            case REFRESH_To_PULL:
            	txt_refresh_tips.setVisibility(View.VISIBLE);
            	txt_refresh_lastUpdated.setVisibility(View.VISIBLE);
            	img_refresh_arrow.clearAnimation();
            	img_refresh_arrow.setVisibility(View.VISIBLE);
                // Only a drop back from REFRESH_To_RELEASE turns the arrow back; a first entry
                // from rest leaves it pointing as it is.
                if (isBack)
                {
                    isBack = false;
                    img_refresh_arrow.clearAnimation();
                    img_refresh_arrow.startAnimation(anim_refresh_reverse);
                    txt_refresh_tips.setText("下拉刷新");
                }
                else
                {
                	 txt_refresh_tips.setText("下拉刷新");
                }
                break;

            case REFRESH_REFRESHING:
                headerView.setPadding(0, 0, 0, 0);
                img_refresh_arrow.clearAnimation();
                img_refresh_arrow.setVisibility(View.GONE);
                txt_refresh_tips.setText("正在刷新...");
                txt_refresh_lastUpdated.setVisibility(View.VISIBLE);

                break;
            case REFRESH_DONE:
                headerView.setPadding(0, -1 * headerContentHeight, 0, 0);
                img_refresh_arrow.clearAnimation();
                // Resets the arrow image before the next pull.
                img_refresh_arrow.setImageDrawable(drawable_arrow);
                txt_refresh_tips.setText("下拉刷新");
                txt_refresh_lastUpdated.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Any call, even with null, enables the gesture; with null a release still enters
     * REFRESH_REFRESHING, but onRefresh calls nothing.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener)
    {
        this.refreshListener = refreshListener;
        isRefreshable = true;
    }

    public interface OnRefreshListener
    {
        public void onRefresh();

    }

    /**
     * Stops gesture handling but keeps the listener and the state, so a header open for a refresh
     * stays open until onRefreshComplete.
     */
    public void destroyOnRefreshListener()
    {
        isRefreshable = false;
    }

    /**
     * Must be called by the caller after its refresh work; it stamps the current local time and
     * hides the header by returning to REFRESH_DONE.
     */
    public void onRefreshComplete()
    {
        refresh_state = REFRESH_DONE;
        txt_refresh_lastUpdated.setText("最近更新:" + new Date().toLocaleString());
        changeHeaderViewByState();
    }

    private void onRefresh()
    {
        // Guards the case where setOnRefreshListener was given null.
        if (refreshListener != null)
        {
            refreshListener.onRefresh();
        }
    }

    /**
     * 得到刷新状态
     * 
     */
    public int getRefreshStatus()
    {
        // Returns one of the REFRESH_ constants.
        return refresh_state;
    }

    /**
     * “估计”headView的width以及height
     */
    private void measureView(View child)
    {
        // The header is built without layout params, so this falls back to a full width and a
        // content-wrapping height.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
        {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 is UNSPECIFIED with size 0, so the width is measured without a limit.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive fixed height is measured exactly; the negative wrap and fill constants fall
        // to UNSPECIFIED, so the header takes its content height.
        if (lpHeight > 0)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,MeasureSpec.EXACTLY);
        } 
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    
    /**
     * Takes BaseAdapter, so it overloads rather than overrides the base method; only calls made
     * through a BaseAdapter-typed argument set the timestamp here before passing the adapter on.
     */
    public void setAdapter(BaseAdapter adapter)
    {
    	 txt_refresh_lastUpdated.setText("最近更新:" + new Date().toLocaleString());
	    super.setAdapter(adapter);
    }
}
