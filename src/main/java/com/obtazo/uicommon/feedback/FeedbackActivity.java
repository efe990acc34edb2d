/*
 * Shows the user's support tickets in a paged, pull-to-refresh list and lets them open one or
 * start a new ticket, passing on attachment URIs and tags from the launch extras. A refresh clears
 * the adapter and calls loadTickets. loadTickets builds query parameters from the link header of
 * the previous response plus the cached e-mail, fetches on an IO thread, and appends matching
 * tickets on the main thread. The scroll listener, the subscribe and finally hooks, and the
 * response handler share mInProgress and mNextLinkSource, so a new page loads only when no request
 * is running and a next link remains. The inner adapter shows one placeholder row when the list is
 * empty and marks its loading footer with a sentinel ticket.
 */
package com.obtazo.uicommon.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.commonandroid.Freshdesk.CachedData;
import com.obtazo.commonandroid.Freshdesk.FreshdeskHelper;
import com.obtazo.commonandroid.Freshdesk.TicketEntity;
import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;
import com.obtazo.uicommon.activity.BaseActivity;
import com.obtazo.uicommon.adapter.PaginationScrollListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

public class FeedbackActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Extra key for a Parcelable array of Uri values; onCreate casts each element to Uri, so any
     * other Parcelable type would throw ClassCastException.
     */
    public static final String EXTRA_INITIAL_ATTACHMENTS = "initialAttachments";
    /**
     * Extra key for a String ArrayList of tags, forwarded unchanged to ticket creation.
     */
    public static final String EXTRA_INITIAL_TAGS = "initialTags";

    private LinearLayout mUIHeader;
    private RecyclerView mUITicketListView;
    private SwipeRefreshLayout mUIRefresh;

    private CompositeDisposable mCompositeDisposable;
    private TicketsAdapter mTicketAdapter;
    private CachedData mCachedData;

    /**
     * True from subscription until doFinally of a ticket request. It is set on an IO thread and
     * read on the main thread by the scroll listener, which keeps a second page load from
     * starting.
     */
    private AtomicBoolean mInProgress = new AtomicBoolean();
    /**
     * Raw link header of the last response, with null meaning the first page; it is cleared when
     * each request subscribes and on refresh, and set again only when a response arrives.
     */
    private String mNextLinkSource = null;

    private List<Uri> mInitialAttachments;
    private List<String> mInitialTags;

    /**
     * Treats an empty query map, derived from the stored link header, as the end of pagination.
     */
    private boolean isPageReachToEnd() {
        FreshdeskHelper helper = FreshdeskHelper.getInstance();
        Map<String, Object> map = helper.getNextLinkQueryMap(mNextLinkSource);
        return 0 == map.size();
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_feedback);
    }

    /**
     * Extras and the disposable container are prepared before super.onCreate runs, so they are in
     * place for anything the base class does during creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupTitle(getString(R.string.common_feedback));
        mCompositeDisposable = new CompositeDisposable();

        Bundle args = getIntent().getExtras();
        if (null != args) {
            Parcelable[] parcelables = args.getParcelableArray(EXTRA_INITIAL_ATTACHMENTS);
            if (null != parcelables) {
                mInitialAttachments = new ArrayList<>();
                for (Parcelable p : parcelables) {
                    mInitialAttachments.add((Uri) p);
                }
            }
            // Null when the extra is absent; onOptionsItemSelected passes it on as is.
            mInitialTags = args.getStringArrayList(EXTRA_INITIAL_TAGS);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels any in-flight ticket request, so its callbacks no longer reach the
        // destroyed views.
        if (null != mCompositeDisposable && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    @Override
    protected void setupView() {
        super.setupView();
        mUIRefresh = findViewById(R.id.swipeRefresher);
        mUIRefresh.setOnRefreshListener(this);
        mUIHeader = findViewById(R.id.wrapperHeader);
        mUITicketListView = findViewById(R.id.lstTicket);
        mTicketAdapter = new TicketsAdapter(this, new ArrayList<TicketEntity>());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mUITicketListView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mUITicketListView.setAdapter(mTicketAdapter);
        mUITicketListView.setItemAnimator(new DefaultItemAnimator());
        // The listener asks for more items near the end of the list unless isLoading or isLastPage
        // stops it; the footer is added before loadTickets so it shows while the request runs.
        mUITicketListView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                mTicketAdapter.addLoadingFooter();
                loadTickets();
            }

            @Override
            public boolean isLastPage() {
                return isPageReachToEnd();
            }

            @Override
            public boolean isLoading() {
                return mInProgress.get();
            }

            @Override
            public int getTotalPageCount() {
                return 0;
            }
        });

        // Posting defers the first refresh until the view is laid out, so the spinner is visible;
        // onRefresh then waits one more second before loading.
        mUIRefresh.post(new Runnable() {
            @Override
            public void run() {
                mUIRefresh.setRefreshing(true);
                FeedbackActivity.this.onRefresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_create_feedback) {
            // Uses an empty array when no attachments were passed, and casts the tags back to the
            // ArrayList they were read as.
            Uri[] attachments = null != mInitialAttachments ? mInitialAttachments.toArray(new Uri[]{}) : new Uri[]{};
            FeedbackManager.getInstance().showTicketCreationActivity(this, null, (ArrayList<String>) mInitialTags, attachments);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        // Only results for request code 100 with a true result_key_ticket_created extra reload the
        // list, and only when no refresh is already showing.
        if (requestCode == 100) {
            //create ticket
            if (null == data) {
                return;
            }
            if (data.getBooleanExtra("result_key_ticket_created", false)) {
                if (!mUIRefresh.isRefreshing()) {
                    mUIRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            mUIRefresh.setRefreshing(true);
                            FeedbackActivity.this.onRefresh();
                        }
                    });
                }
            }
        }
    }

    /**
     * Loading requires cached data with a non-empty e-mail address, because that address is the
     * query filter.
     */
    private boolean checkPreCondition(CachedData data) {
        if (Utility.isNull(data)) {
            return false;
        }
        if (TextUtils.isEmpty(data.getEmailAddress())) {
            return false;
        }
        return true;
    }

    private void loadTickets() {
        FreshdeskHelper helper = FreshdeskHelper.getInstance();
        // Starts from parameters parsed out of the previous link header, so a follow-up page keeps
        // its own paging values and only missing keys are filled in below.
        Map<String, Object> paramsMap = helper.getNextLinkQueryMap(mNextLinkSource);

        mCachedData = FreshdeskHelper.getInstance().getCachedData(this);
        // Without a cached e-mail address, just show empty instead of making REST call.
        if (!checkPreCondition(mCachedData)) {
            mUIRefresh.setRefreshing(false);
            mTicketAdapter.removeLoadingFooter();
            return;
        }

        // Keys already in the next-link query take precedence; the cached e-mail and the fixed
        // updated_since value are only defaults.
        if (!paramsMap.containsKey("email")) {
            paramsMap.put("email", mCachedData.getEmailAddress());
        }
        if (!paramsMap.containsKey("updated_since")) {
            paramsMap.put("updated_since", "2018-08-17");
        }
        // Subscription happens on an IO thread, where mOnSubscribe marks the load as running and
        // clears the stored link; results and doFinally are delivered on the main thread, where
        // the adapter and views may be changed.
        TicketMethods.getInstance()
                .getTicketsObservable(paramsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe(mOnSubscribe)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(mOnFinally)
                .subscribe(new Observer<Response<List<TicketEntity>>>() {

                    // Kept so the request can be registered with mCompositeDisposable and
                    // cancelled in onDestroy.
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        this.disposable = d;
                        mCompositeDisposable.add(this.disposable);
                    }

                    @Override
                    public void onNext(Response<List<TicketEntity>> response) {
                        // Keeps only tickets whose group id equals the fixed constant; a response
                        // with a null body appends nothing.
                        List<TicketEntity> tickets = new ArrayList<>();
                        if (null != response && null != response.body()) {
                            for (TicketEntity t : response.body()) {
                                if (t.getGroup_id().longValue() != TicketMethods.GROUP_ID) {
                                    continue;
                                }
                                tickets.add(t);
                            }
                        }
                        // add ignores an empty list, so a page with no kept tickets leaves the
                        // adapter unchanged.
                        mTicketAdapter.add(tickets);
                        // Stores this response's link header for the next page; if the header is
                        // absent, the stored value becomes null.
                        mNextLinkSource = Objects.requireNonNull(response).headers().get("link");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors only show a toast; doFinally still clears the spinner, the footer
                        // and the progress flag.
                        Toast.makeText(mContext, getString(R.string.common_feedback_fetch_failed), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Runs at subscription on the IO thread, hence the atomic flag. Because the link is cleared
     * here, isPageReachToEnd sees no link while a request is running.
     */
    private Consumer<Disposable> mOnSubscribe = new Consumer<Disposable>() {
        @Override
        public void accept(Disposable disposable) throws Exception {
            mInProgress.set(true);
            mNextLinkSource = null;
        }
    };

    /**
     * Runs on the main thread after success, error or disposal. It removes the footer, shows the
     * header only when at least one real ticket is listed, and clears the refresh and progress
     * state so paging can resume.
     */
    private Action mOnFinally = new Action() {
        @Override
        public void run() throws Exception {
            mTicketAdapter.removeLoadingFooter();
            if (mTicketAdapter.getRealTicketsCount() > 0) {
                mUIHeader.setVisibility(View.VISIBLE);
            } else {
                mUIHeader.setVisibility(View.GONE);
            }
            mUIRefresh.setRefreshing(false);
            mInProgress.set(false);
        }
    };

    @Override
    public void onRefresh() {
        // The Handler is bound to the calling thread's looper, and the load starts one second
        // later. A request still running is cancelled, and the link and the list are reset first,
        // so loadTickets requests the first page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCompositeDisposable.clear();
                mNextLinkSource = null;
                mTicketAdapter.reset();
                loadTickets();
            }
        }, 1000);
    }

    /**
     * Maps the ticket status to a localized label, falling back to the literal Unknown for any
     * other value.
     */
    private String getDisplayedStatus(TicketEntity ticket) {
        String statusText;
        switch (ticket.getStatus()) {
            case Open:
                statusText = getString(R.string.common_status_open);
                break;
            case Closed:
                statusText = getString(R.string.common_status_closed);
                break;
            case Pending:
                statusText = getString(R.string.common_status_pending);
                break;
            case Resolved:
                statusText = getString(R.string.common_status_resolved);
                break;
            default:
                statusText = "Unknown";
                break;
        }
        return statusText;
    }

    /**
     * Holds the ticket list shown by the RecyclerView; the list may also contain the sentinel
     * footer entry.
     */
    class TicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private final int VIEW_ITEM = 100;
        private final int VIEW_EMPTY = 101;
        private final int VIEW_LOADING = 102;

        private Context context;
        private List<TicketEntity> tickets;
        /**
         * While set, getItemViewType renders the last list entry as the loading row.
         */
        private boolean isLoadingAdded = false;
        /**
         * Sentinel appended to the list as the loading footer; it is located with indexOf, so
         * TicketEntity equality decides which element counts as the footer.
         */
        private TicketEntity fakeLoadingTicket = TicketEntity.createEmptyTicket("Fake");

        TicketsAdapter(Context context, List<TicketEntity> tickets) {
            this.context = context;
            this.tickets = tickets;
        }

        void updateDataSource(List<TicketEntity> tickets) {
            this.tickets = tickets;
            this.notifyDataSetChanged();
        }

        /**
         * Clears the list in place; that list object is the one given to the constructor or to
         * updateDataSource.
         */
        void reset() {
            tickets.clear();
            this.notifyDataSetChanged();
        }

        void add(@Nullable List<TicketEntity> tickets) {
            if (null == tickets || tickets.size() == 0) {
                return;
            }
            // An empty list was showing one placeholder row, so that row is reported removed
            // before the inserts. Example: adding 3 tickets to an empty list notifies removal at
            // 0, then notifyItemRangeInserted(0, 3); adding 3 to 5 existing entries gives
            // notifyItemRangeInserted(5, 3).
            if (this.tickets.size() == 0) {
                this.notifyItemRemoved(0);
            }
            this.tickets.addAll(tickets);
            this.notifyItemRangeInserted(this.tickets.size() - tickets.size(), tickets.size());
        }

        void add(TicketEntity ticket) {
            if (null == ticket) {
                return;
            }
            if (this.tickets.size() == 0) {
                this.notifyItemRemoved(0);
            }
            this.tickets.add(ticket);
            this.notifyItemInserted(this.tickets.size() - 1);
        }

        /**
         * Counts list entries without the sentinel footer; for example, 4 entries that include the
         * footer give 3.
         */
        public int getRealTicketsCount() {
            int totalItemCount = tickets.size();
            int pos = tickets.indexOf(fakeLoadingTicket);
            if (pos >= 0) {
                totalItemCount -= 1;
            }
            return totalItemCount;
        }

        /**
         * The sentinel is added only once, however often this is called; on an empty list it
         * replaces the placeholder row through add.
         */
        public void addLoadingFooter() {
            isLoadingAdded = true;
            if (tickets.indexOf(fakeLoadingTicket) < 0) {
                add(fakeLoadingTicket);
            }
        }

        /**
         * Removes the sentinel if present and notifies its old position; the flag is cleared even
         * when no footer was found.
         */
        public void removeLoadingFooter() {
            isLoadingAdded = false;

            int position = tickets.indexOf(fakeLoadingTicket);
            if (position >= 0) {
                tickets.remove(position);
                notifyItemRemoved(position);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The empty-content holder is the default, so VIEW_EMPTY and any unknown type get it.
            RecyclerView.ViewHolder holder = new EmptyVH(inflater.inflate(R.layout.item_common_no_content, parent, false));
            switch (viewType) {
                case VIEW_ITEM:
                    holder = new NormalVH(inflater.inflate(R.layout.item_freshdesk_ticket, parent, false));
                    break;
                case VIEW_LOADING:
                    holder = new LoadingVH(inflater.inflate(R.layout.item_common_loading, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int pos) {
            // Placeholder and footer rows carry no data to bind.
            if (getItemViewType(pos) != VIEW_ITEM) {
                return;
            }
            final TicketEntity ticket = tickets.get(pos);
            final NormalVH vh = ((NormalVH) holder);
            vh.txtSubject.setText(ticket.getSubject());
            vh.txtStatus.setText(ticket.getDisplayedStatus(context));
            vh.imgIcon.setImageResource(ticket.getStatusIconResId());
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen for the ticket at the position captured when this
                    // row was bound.
                    FeedbackManager.getInstance().showFeedbackDetailActivity(mContext, tickets.get(pos));
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // An empty list yields one VIEW_EMPTY row. Otherwise the last entry is the loading row
            // only while isLoadingAdded is set; for example, with 6 entries and a footer, position
            // 5 is VIEW_LOADING.
            int viewType = VIEW_ITEM;
            if (tickets.size() > 0) {
                if ((position == tickets.size() - 1) && isLoadingAdded) {
                    viewType = VIEW_LOADING;
                }
            } else {
                viewType = VIEW_EMPTY;
            }
            return viewType;
        }

        @Override
        public int getItemCount() {
            // Never less than 1, so an empty list still shows the placeholder row.
            return null == tickets || tickets.size() == 0 ? 1 : tickets.size();
        }

        class NormalVH extends RecyclerView.ViewHolder {

            TextView txtSubject;
            TextView txtStatus;
            ImageView imgIcon;

            NormalVH(View itemView) {
                super(itemView);
                txtSubject = itemView.findViewById(R.id.txtSubject);
                txtStatus = itemView.findViewById(R.id.txtStatus);
                imgIcon = itemView.findViewById(R.id.imgIcon);
            }
        }

        class EmptyVH extends RecyclerView.ViewHolder {
            EmptyVH(View itemView) {
                super(itemView);
            }
        }

        class LoadingVH extends RecyclerView.ViewHolder {
            LoadingVH(View itemView) {
                super(itemView);
            }
        }
    }
}
