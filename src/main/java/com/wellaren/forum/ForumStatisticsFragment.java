/*
 * Shows a forum module's statistics as one card whose rows come from the counters the forum store
 * returns. When the activity is created, the fragment reads the module id from its arguments and
 * looks up the account. It then hides both the card and the empty view and starts a
 * StatisticsLoadTask. The refresh menu item and a result for request code 111 start the task
 * again. The task fetches in the background, then turns each non-null counter into a labelled,
 * formatted ForumStatisticItem, hands the list to a new StatisticsCard and fades out the progress
 * bar. Theme colour strings pick the dark or light layouts, the title colours and the refresh
 * icon.
 */
package com.wellaren.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.result.ServiceResult;
import com.wellaren.entity.ForumStatisticItem;
import com.wellaren.entity.forum.Account;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.util.BackgroundTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fortnite.season.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	private CardViewNative statisticsCard;
	private TextView emptyView;
	/**
	 * The most recent load; the refresh item checks its status so the menu does not start a second
	 * load while one is still running.
	 */
	private StatisticsLoadTask statisticsTask;

	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to each forum store
	 * call.
	 */
	protected long moduleId;
	protected ApplicationContext application;
	private Account account;

	public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.a_2 {

		/**
		 * Set by onPostExecute before the card is built; c() walks it to create one row per item,
		 * so it must be assigned first.
		 */
		List<ForumStatisticItem> items;

		public StatisticsCard(Context context) {
			super(context);
		}

		public final class StatisticsRow extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {

			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(it.gmariotti.cardslib.library.a.b_2 card) {
				super(card);
				// Tapping a row shows its full value in a long toast, so a value cut short by
				// a(cell, view) can still be read whole.
				this.a(new it.gmariotti.cardslib.library.prototypes.a_2.d() {
					@Override
					public final void a(it.gmariotti.cardslib.library.prototypes.a_2.c cell) {
						StatisticsRow rowCell = (StatisticsRow) cell;
						Toast.makeText(application, rowCell.value,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		private List<it.gmariotti.cardslib.library.prototypes.a_2.c> rows;

		/**
		 * Binds one row to its inflated view; the icon is tinted a fixed semi-transparent blue
		 * whatever the theme.
		 */
		@Override
		public final View a(it.gmariotti.cardslib.library.prototypes.a_2.c cell, View view) {
			TextView labelView = view
					.findViewById(R.id.row_label);
			TextView valueView = view
					.findViewById(R.id.row_value);
			ImageView iconView = view.findViewById(android.support.v4.R.id.icon);
			StatisticsRow mainCell = (StatisticsRow) cell;

			labelView.setText(mainCell.label);

			// Long values are shortened to fit the row
			if (mainCell.value.length() > 20) {
				// Only values over 20 characters are cut: a 25-character value becomes its first
				// 19 characters plus "...", 22 in all, while a value of exactly 20 is shown whole.
				valueView.setText(mainCell.value.substring(0, 19) + "...");
			}
			else
			{
				valueView.setText(mainCell.value);
			}
			iconView.setImageResource(mainCell.iconRes);
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		/**
		 * Row layout chosen by the theme: only the exact string "DARK" selects the dark layout,
		 * and any other value gets the light one.
		 */
		@Override
		public final int d() {
			if (application.appConfig.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		/**
		 * Builds the header with the localized statistics title; no iconUrl is assigned here, so
		 * the header's image view is hidden when it binds.
		 */
		@Override
		protected final it.gmariotti.cardslib.library.a.i a() {
			StatisticsCardHeader header = new StatisticsCardHeader(m());
			header.a(ForumStatisticsFragment.this.getString(R.string.statistics));
			return header;
		}

		@Override
		protected final void b() {
			this.a(false);
		}

		/**
		 * Rebuilds the row list from items on each call, in the order onPostExecute added them,
		 * giving every row the same list icon.
		 */
		@Override
		protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c> c() {
			rows = new ArrayList<it.gmariotti.cardslib.library.prototypes.a_2.c>();
			for (ForumStatisticItem item : items) {
				StatisticsRow cell = new StatisticsRow(this);
				cell.label = item.label;
				cell.value = item.value;
				cell.iconRes = R.drawable.ic_view_list_grey600_18dp;
				rows.add(cell);
			}
			return rows;
		}

		public final class StatisticsCardHeader extends it.gmariotti.cardslib.library.a.i {

			public String iconUrl;

			public StatisticsCardHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			/**
			 * Binds the header view; each child view is looked up and skipped if absent, so a
			 * layout without an icon or title still binds.
			 */
			@Override
			public final void a(View view) {
				if (view == null)
					return;

				SimpleDraweeView imageView = view
						.findViewById(R.id.card_header_ico);

				if (imageView != null) {
					// An empty icon URL hides the header icon. Otherwise the URL is parsed as an
					// image URI.
					if (TextUtils.isEmpty(iconUrl)) {
						imageView.setVisibility(View.GONE);
					} else {
						// Parsing the URL or building the request may throw; the error is logged
						// and the image view is left as it was.
						try {
							com.facebook.drawee.c.b_2 builder = com.facebook.drawee.a.a.b_2.a()
									.a(ImageRequestBuilder.a(Uri.parse(iconUrl)).a());
							builder.d_3 = false;
							imageView.setController(builder
									.a(imageView.getController()).c());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				TextView textView = view
						.findViewById(R.id.card_header_title);
				if (textView != null) {
					textView.setText(A);
					// Title colour follows the same "DARK" test as the layouts.
					if (application.appConfig.theme.PrimaryBgColor.equals("DARK")) 
					{
						textView.setTextColor(application.getResources().getColor(R.color.theme_dark_title));
					}
					else
					{
						textView.setTextColor(application.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the options menu so onCreateOptionsMenu can add the refresh item; application is
		// cached here because onCreateView reads the theme from it next.
		this.setHasOptionsMenu(true);
		application = (ApplicationContext) this.getActivity()
				.getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		if (application.appConfig.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = this.getArguments();
		// Bundle.getLong gives 0 when the key is absent.
		moduleId = bundle.getLong("ARG_MODULE_ID");
		account = application.forumStore.getAccount(moduleId);
		statisticsCard = getActivity().findViewById(
				R.id.card_statistics_stats);
		// The card and empty view are found through the activity rather than this fragment's view,
		// and both start hidden so neither shows before the first result arrives.
		statisticsCard.setVisibility(View.GONE);
		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		statisticsTask = new StatisticsLoadTask();
		statisticsTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			// Chooses a white refresh icon when the contrast colour for the action bar is white,
			// black otherwise; a colour string that Color.parseColor rejects throws, and the catch
			// leaves the menu's default icon.
			if (ColorUtils.getContrastColor(Color.parseColor(application.appConfig.theme.ActionBarBgColor)) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
			}
			else
			{
				refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (R.id.menu_refresh): {
			// A new load starts only when none exists or the last one has FINISHED; taps while a
			// load runs are ignored.
			if (statisticsTask == null
					|| statisticsTask.status == BackgroundTask.Status.FINISHED) {
				statisticsTask = new StatisticsLoadTask();
				statisticsTask.execute();
			}
			break;
		}

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for request 111 reloads, whatever resultCode is and without the status check
		// the menu uses.
		if (requestCode == 111) {
			statisticsTask = new StatisticsLoadTask();
			statisticsTask.execute();
		}
	}

	/**
	 * Hides the progress bar when its fade-out ends, so it stays gone instead of being drawn again
	 * once the animation stops.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private final class StatisticsLoadTask extends BackgroundTask {

		@Override
		protected final Object doInBackground() {
			return loadStatistics();
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Loads the account first when it has no details yet, then fetches the statistics. Any
		 * exception is logged and null is returned, which onPostExecute handles like a failed
		 * result but with no toast, since there is no message.
		 */
		private ServiceResult<ForumStatistics> loadStatistics() {
			try {
				if (account.details == null) {
					application.forumStore.loadAccount(moduleId);
				}

				return application.forumStore.fetchStatistics(moduleId);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return null;
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			ServiceResult<ForumStatistics> taskResult = (ServiceResult<ForumStatistics>) result;
			// The fragment may have been detached while the task ran; returning here avoids
			// getString and view calls on a fragment with no activity.
			if (!ForumStatisticsFragment.this.isAdded()) {
				return;
			}

			if (taskResult != null && taskResult.success
					&& taskResult.data != null) {
					// Default-locale number format, so 1234567 is shown as "1,234,567" in an
					// English locale.
					DecimalFormat formatter = new DecimalFormat();
					List<ForumStatisticItem> list = new ArrayList<ForumStatisticItem>();

					// Each counter becomes a row only when present, and rows keep this fixed
					// order: threads, posts, members, active members, online, guests.
					if (taskResult.data.totalThreads != null) {
						ForumStatisticItem item = new ForumStatisticItem();
						item.label = getString(R.string.total_threads);
						item.value = formatter
								.format(taskResult.data.totalThreads);
						list.add(item);
					}

					if (taskResult.data.totalPosts != null) {
						ForumStatisticItem item = new ForumStatisticItem();
						item.label = getString(R.string.total_posts);
						item.value = formatter.format(taskResult.data.totalPosts);
						list.add(item);
					}

					if (taskResult.data.totalMembers != null) {
						ForumStatisticItem item = new ForumStatisticItem();
						item.label = getString(R.string.total_members);
						item.value = formatter
								.format(taskResult.data.totalMembers);
						list.add(item);
					}

					if (taskResult.data.activeMembers != null) {
						ForumStatisticItem item = new ForumStatisticItem();
						item.label = getString(R.string.active_members);
						item.value = formatter
								.format(taskResult.data.activeMembers);
						list.add(item);
					}

					if (taskResult.data.totalOnline != null) {
						ForumStatisticItem item = new ForumStatisticItem();
						item.label = getString(R.string.total_online);
						item.value = formatter
								.format(taskResult.data.totalOnline);
						list.add(item);
					}

					if (taskResult.data.guestOnline != null) {
						ForumStatisticItem item = new ForumStatisticItem();
						item.label = getString(R.string.guest_online);
						item.value = formatter
								.format(taskResult.data.guestOnline);
						list.add(item);
					}

					// A successful result whose counters are all null still ends in the empty
					// view.
					if (list.size() > 0) {
						StatisticsCard card = new StatisticsCard(application);
						card.items = list;
						card.A();
						// The first load attaches the card with setCard; later loads pass the new
						// card to a(card) on the view that already holds one.
						if (statisticsCard.getCard() == null) {
							statisticsCard.setCard(card);
						} else {
							statisticsCard.a(card);
						}
						statisticsCard.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						statisticsCard.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// A failure always shows the empty view, but a toast only when the service gave a
				// non-empty message.
				if (taskResult != null && taskResult.message != null
						&& taskResult.message.length() > 0) {
					Toast.makeText(getActivity(), taskResult.message, Toast.LENGTH_LONG)
							.show();
				}
			}
			try {
				// Runs after success and failure alike, so the spinner started in onPreExecute
				// fades out whatever the result; a fragment without a view skips the fade.
				if (ForumStatisticsFragment.this.getView() != null) {
					ProgressBar progressBar = ForumStatisticsFragment.this
							.getView().findViewById(R.id.progress);
					Animation animation = AnimationUtils.loadAnimation(
							ForumStatisticsFragment.this.getActivity(),
							R.anim.fade_out_fast);
					ProgressHideListener progressHideListener = new ProgressHideListener(progressBar);
					animation.setAnimationListener(progressHideListener);
					progressBar.startAnimation(animation);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		protected final void onPreExecute() {
			try {
				ProgressBar progressBar = ForumStatisticsFragment.this
						.getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
}
