package com.gardafen.members.sdk.controllers;

import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.message.TDMessage;
import com.gardafen.members.sdk.data.message.TDMessageBase;
import com.gardafen.members.sdk.data.message.TDMessageV2;
import com.gardafen.members.sdk.data.pubnub.PubNubEventListener;
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MCIndicatorsHelper;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.messaging.MessageListPaginationHelper;
import com.gardafen.members.sdk.utils.messaging.PaginationHelper;
import com.gardafen.members.sdk.utils.messaging.PaginationListener;
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptListener;
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager;
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper;
import com.gardafen.members.sdk.utils.pubnub.PubNubListener;
import com.gardafen.members.sdk.views.SegmentedControlField;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageInboxCellView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists message threads, or the "my_inbox" rooms when the screen data carries that array and its
 * tab is selected. It adds pagination and live room updates over PubNub to the inherited list
 * behavior.
 */
public class MessageCenterListViewController extends ListViewController implements PaginationListener<JSONObject> {
	public static final String NAME = "MessageCenterListViewController";
	private final String CONSULTATION_ID_KEY = "consultation_id";
	private final String MY_INBOX_KEY = "my_inbox";
	private final String THREADS_LIST_KEY = "threads_list";
	private final String THREAD_DETAILS_KEY = "thread_details";
	private final ArrayList<TDMessage> messagesList = new ArrayList<>();
	private final ArrayList<TDMessageV2> myInboxMessageList = new ArrayList<>();
	private final HashSet<TDMessageBase> unreadMessages = new HashSet<>();
	private TDMessageBase selectedTDMessage;
	TableRow selectedRow;
	private TextView tvMessageCenter, tvVPCInbox;
	private boolean isRowAnimating = false;
	private boolean isListScreen = true;
	private boolean isMyInboxAvailable = false;
	private String openMessageRoomId = "";
	private PaginationHelper paginationHelper = null;
	private boolean isPaginationRequested = false;
	private Action liveMessageDecrypt;

	public MessageCenterListViewController() {
		super();
	}

	@Override
	public boolean isRecentData() {
		return false;
	}

	@Override
	public void setupScreenWithData(Screen data) {
		// Set before the base setup so that setup sees the raised row limit.
		maxRows = 9999;
		super.setupScreenWithData(data);
		// Must run before setDataRows: it sets isListScreen and isMyInboxAvailable and builds the
		// tab views that isMyInboxSelected reads.
		configureFields();
		setDataRows();
		// setting data rows, then have to reload table
		reloadTable();
		configureLiveMessaging();
	}

	private void configureFields() {
		if (screenData != null && screenData.data.containsKey("screen_data")) {
			Object o = screenData.data.get("screen_data");
            // A "thread_details" key marks a detail screen. In that case the inbox flag keeps its
            // previous value.
            if (o instanceof JSONObject && ((JSONObject) o).has("thread_details")) {
                isListScreen = false;
            } else if (o instanceof  JSONObject) {
                // Used only as a presence check. A missing key or a non-array value throws, which
                // turns the inbox off.
                try {
                    ((JSONObject) o).getJSONArray(MY_INBOX_KEY);
                    isMyInboxAvailable = true;
                } catch (JSONException e) {
					Logger.TDLogE(this, e.getMessage());
					isMyInboxAvailable = false;
                }
            }
        }
		if (isMyInboxAvailable) {
			View tvSwitch = fields.get("viewSelector");
			List<Field> fields = screenData.fields;
			// When no view exists yet for "viewSelector", one is built at the top of the container
			// and then looked up again.
			if (tvSwitch == null) {
				for (int i = 0; i < fields.size(); i++) {
					Field f = fields.get(i);
					if (f.name.equals("viewSelector")) {
						createViewForField(screenItemsContainer, 0, f);
						tvSwitch = this.fields.get("viewSelector");
					}
				}
			}
			// The segmented control is hidden once it is replaced. A later configureFields call
			// after a refresh therefore fails this check and does not insert a second tab switch.
			if (tvSwitch instanceof SegmentedControlField && tvSwitch.getVisibility() == View.VISIBLE) {
				SegmentedControlField segmentedControlField = (SegmentedControlField) tvSwitch;
				View thirdTab = createMailSwitchView(segmentedControlField.getField());
				int indexOfChild = screenItemsContainer.indexOfChild(segmentedControlField);
				screenItemsContainer.addView(thirdTab, indexOfChild + 1);
				tvSwitch.setVisibility(View.GONE);
			}
			configureFooterButton();
		}
	}

	private void configureFooterButton() {
		View footerBtn = fields.get("messageCenterHelp");
		if (footerBtn == null) return;
		footerBtn.setOnClickListener(v -> {
			Object actionObject;
			if (isMyInboxSelected()) {
				actionObject = Misc.screenDataObject(screenData, "vpc_inbox_help_controller");
			} else {
				actionObject = Misc.screenDataObject(screenData, "message_center_help_controller");
			}
			if (actionObject instanceof JSONObject) {
				Action action = ScreenParser.parseAction((JSONObject) actionObject);
				handleAction(action, null);
			}
		});
	}

	@Override
	public void onStart(@NonNull ScreenActivityType animation, @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
		super.onStart(animation, data);
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshEnabled(true);
			MessageCenterListViewController me = this;
			swipeRefresh.setOnRefreshListener(me::swipeRefreshActivated);
		}
		updateUnreadMessages();
		// No room counts as open once the list is back on screen, so live updates may mark any
		// room unread.
		openMessageRoomId = "";
		configurePagination();
	}

	/**
	 * The set only grows here. Entries leave it in markAsRead, and repeats collapse according to
	 * the message classes' equality.
	 */
	private void countUnreadMessages() {
		for (TDMessage message : messagesList) {
			if (!message.getViewed()) {
				unreadMessages.add(message);
			}
		}
		for (TDMessageV2 message : myInboxMessageList) {
			if (!message.getViewed()) {
				unreadMessages.add(message);
			}
		}
	}

	@Override
	@Nullable
	public JSONArray getListData() {
		Object o = screenData.data.get("screen_data");
		if (o instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) o;
			// The inbox tab takes priority, and "threads_list" is used only on a list screen. Any
			// other case reads "thread_details", which yields null when that key is absent.
			if (isMyInboxSelected()) {
				return jsonObject.optJSONArray(MY_INBOX_KEY);
			} else if (isListScreen && jsonObject.has(THREADS_LIST_KEY)) {
				return jsonObject.optJSONArray(THREADS_LIST_KEY);
			} else {
				return jsonObject.optJSONArray(THREAD_DETAILS_KEY);
			}
		}
		return null;
	}

	@Override
	public void setDataRows() {
		JSONArray listData = null;
		if (screenData.data.containsKey("screen_data")) {
			listData = getListData();
		}
		// Falls back to the recent data when there is no "screen_data" or no matching array.
		if (listData == null) {
			listData = recentDataArray;
		}

		tableRows.clear();
		if (isMyInboxSelected()) {
			setMyInboxMessagesList(listData, myInboxMessageList);
			for (TDMessageV2 tdMessage : myInboxMessageList) {
				createMessageInboxTRD(tdMessage, null);
			}
		} else {
			setMessagesList(listData, messagesList);
			for (TDMessage tdMessage : messagesList) {
				// Prefers "thread_title", then "subject", then an empty string.
				tdMessage.subject = tdMessage.getRawData().optString("thread_title", tdMessage.getRawData().optString("subject"));
				TableRowData trd = new TableRowData(tdMessage.subject,
						new SpannableString(tdMessage.updatedAtCleanStr),
						new SpannableString(tdMessage.latestMessage), tdMessage, true, this);
				// tableRows was cleared above and these rows are added in list order, so rowIndex
				// equals the index in messagesList. onListRowClicked relies on that.
				trd.rowIndex = tableRows.size();
				configureTableRowData(trd, tdMessage.subject);
			}
		}
		updateUnreadMessages();
	}

	private MessageInboxTableRowData createMessageInboxTRD(TDMessageV2 messageV2, Integer position) {
		MessageInboxTableRowData trd = new MessageInboxTableRowData(messageV2, getTintColor(), this, position);
		trd.rightLabel = messageV2.getUpdatedAt();
		// A given position (a live or paged insert) becomes the row index. Otherwise the row is
		// appended.
		if (trd.getRowPosition() != null) {
			trd.rowIndex = trd.getRowPosition();
		} else {
			trd.rowIndex = tableRows.size();
		}
		configureTableRowData(trd, messageV2.getTitle());
		return trd;
	}

	private void updateUnreadMessages() {
		countUnreadMessages();
		MCIndicatorsHelper indicatorsHelper = mainAct.mcIndicatorsHelper;
		if (indicatorsHelper != null) {
			indicatorsHelper.updateUnreadMessages(unreadMessages.size());
		}
	}

	private String getTintColor() {
		Object tintColor = Misc.screenDataObject(screenData, "tint_color");
		if (tintColor instanceof String) {
			return tintColor.toString();
		}
		return null;
	}

	private void configureTableRowData(TableRowData trd, String title) {
		tableRows.add(trd);
		// The server sends this literal title for the placeholder row, which is shown disabled and
		// already read.
		if (title.equals("YOU HAVE NO MESSAGES")) {
			trd.showCarrot = false;
			trd.viewed = true;
			trd.enabled = false;
			trd.hideBottomDivider = true;
			trd.subLabelLower = new SpannableString(" ");
		}
	}

	private boolean isMyInboxSelected() {
		// While the tab switch has not been built, an available inbox counts as selected.
		return isMyInboxAvailable && (tvVPCInbox == null || tvVPCInbox.isSelected());
	}

	@Override
	public void onListRowClicked(TableRow row) {
		// Ignores taps until interaction is enabled again, so a double tap cannot open two rows.
		if (!ApiInstance.userInteractionEnabled) return;
		ApiInstance.userInteractionEnabled = false;
		TableRowData trd = (TableRowData) row.getTag(R.id.table_row_key);
		// Rows without raw data, such as the placeholder, record no selection but still reach the
		// base handler.
		if (trd.rawData != null) {
			selectedRow = row;
			startRowAnimation(row);
			if (isMyInboxSelected() && trd instanceof MessageInboxTableRowData) {
				selectedTDMessage = ((MessageInboxTableRowData) trd).getTdMessageV2();
				// Remembered so that live updates never mark the room being opened as unread.
				openMessageRoomId = selectedTDMessage.getId();
			} else {
				TDMessage message = messagesList.get(trd.rowIndex);
				selectedTDMessage = message;
			}
		}
		super.onListRowClicked(row);
	}

	@Override
	public void actionSuccessCompletion(URLResponse response, BaseViewController.PostRefreshStackTask task) {
		super.actionSuccessCompletion(response, task);
		// A page response only appends rows. Row animation and read state are left alone.
		if (isPaginationRequested) {
			JSONObject responseJSON = response.responseJSON;
			paginationHelper.onLoadSuccess(responseJSON.optJSONObject("pagination"));
			handlePaginationResponse(responseJSON.optJSONArray("message_rooms"));
		} else if (selectedRow != null) {
			TableRowData trd = (TableRowData) selectedRow.getTag(R.id.table_row_key);
			stopRowAnimation(selectedRow, true);
			if (trd.rawData != null) {
				trd.viewed = true;
				if (selectedTDMessage != null) selectedTDMessage.setViewed(true);
			}
		}
	}

	/**
	 * Clears the target first. Null data leaves it empty, and entries that are not objects are
	 * skipped.
	 */
	public static void setMessagesList(JSONArray data, ArrayList<TDMessage> messagesList) {
		messagesList.clear();
		if (data == null) return;
		for (int i = 0; i < data.length(); i++) {
			JSONObject jo = data.optJSONObject(i);
			if (jo != null) {
				messagesList.add(new TDMessage(jo));
			}
		}
	}

	public static void setMyInboxMessagesList(JSONArray data, ArrayList<TDMessageV2> messagesList) {
		messagesList.clear();
		if (data == null) return;
		for (int i = 0; i < data.length(); i++) {
			JSONObject jo = data.optJSONObject(i);
			if (jo != null) {
				messagesList.add(new TDMessageV2(jo));
			}
		}
	}

	@Override
	public void actionSuccessCompletion(URLResponse responseHandler) {
		super.actionSuccessCompletion(responseHandler);
		// If several screens share this name, the last one wins.
		for (Screen screen : responseHandler.responseScreens) {
			if (screen.name.equals("MessageCenter")) {
				this.screenData = screen;
			}
		}
		// Rows are rebuilt here only for a pull-to-refresh.
		if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
			screenDataWasUpdated();
		}
		if (selectedRow != null) {
			stopRowAnimation(selectedRow, true);
			markMessageAsRead(selectedRow);
		}
	}

	@Override
	public URLRequest buildURLRequest() {
		// Opening an inbox room sends the keys from its "url_request_data" as the params. Any
		// exception, including a null selection or a missing key, falls back to the base request.
		if (isMyInboxSelected() && !isPaginationRequested) {
			try {
				JSONObject requestData = selectedTDMessage.getRawData()
						.getJSONObject("url_request_data");
				Iterator<String> it = requestData.keys();
				URLRequest urlRequest = new URLRequest();
				HashMap<String, Object> params = new HashMap<>();
				while (it.hasNext()) {
					String key = it.next();
					params.put(key, requestData.get(key));
				}
				urlRequest.params = params;
				return urlRequest;
			} catch (Exception e) {
				Logger.TDLogE(this, e.getMessage());
				return super.buildURLRequest();
			}
		} else {
			return super.buildURLRequest();
		}
	}

	@Override
	public void addParamsToUrlRequest(URLRequest req) {
		super.addParamsToUrlRequest(req);
		if (selectedData.containsKey(CONSULTATION_ID_KEY)) {
			req.params.put(CONSULTATION_ID_KEY, selectedData.get(CONSULTATION_ID_KEY));
		}
	}

	@Override
	public void actionFailureCompletion(com.gardafen.members.sdk.api.Error urlResponseError) {
		swipeRefresh.setRefreshing(false);
		if (selectedRow != null) {
			stopRowAnimation(selectedRow, false);
		}
		super.actionFailureCompletion(urlResponseError);
		// Clearing the flag lets onLoadMore request the same page again.
		if (isPaginationRequested) {
			paginationHelper.onLoadError();
			isPaginationRequested = false;
		}
	}

	@Override
	public void refreshWasPulled(boolean manual) {
		Action action = new Action();
		action.type = "url";
		action.value = "/screens/message_center/refresh";
		handleAction(action, null);
		if (manual) activateRefreshTimer();
	}

	public void screenDataWasUpdated() {
		swipeRefresh.setRefreshing(false);
		configureFields();
		setDataRows();
		reloadTable();
	}

	private void startRowAnimation(TableRow row) {
		ListViewController.startRowActivityIndicatorView(row);
		isRowAnimating = true;
		View thumbnail = row.findViewById(R.id.common_row_thumbnail);
		if (thumbnail != null) {
			thumbnail.setVisibility(View.INVISIBLE);
		}
	}

	private void stopRowAnimation(TableRow row, boolean success) {
		ListViewController.stopRowActivityIndicatorView(row);
		isRowAnimating = false;
		if (!success) {
			View thumbnail = row.findViewById(R.id.common_row_thumbnail);
			if(thumbnail != null) {
				// The thumbnail is shown again only when the selected message is still unread.
				if (selectedTDMessage != null && !selectedTDMessage.getViewed()) {
					thumbnail.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void markMessageAsRead(TableRow row) {
		if (row == null || selectedTDMessage == null || screenData == null) return;

		row.findViewById(R.id.common_row_thumbnail).setVisibility(View.INVISIBLE);
		if (!isMyInboxSelected()) {
			TDTextView nameTextView = (TDTextView) row.findViewById(R.id.common_row_name_label);
			if (nameTextView != null) {
				TDFont.setFont(nameTextView, TDFonts.messageThreadNameFont());
			}
			TDTextView senderTextView = (TDTextView) row.findViewById(R.id.common_row_name_sender_label);
			if (senderTextView != null) {
				TDFont.setFont(senderTextView, TDFonts.messageThreadSubLabelFont());
			}
		}
		// Both arrays are updated whatever tab is shown. Threads use the key "viewed" and inbox
		// rooms use "read".
		JSONArray newThreadsArray = getListArrayData(THREADS_LIST_KEY);
		JSONArray myInboxArray = getListArrayData(MY_INBOX_KEY);
		markMessageAsReadInRawData(newThreadsArray, "viewed");
		markMessageAsReadInRawData(myInboxArray, "read");
		// The saved screen is reassigned because reSaveScreenData returns the instance to keep
		// using.
		screenData = ApiInstance.data.reSaveScreenData(screenData);
	}

	private JSONArray getListArrayData(String inboxArrayName) {
		Object o = Misc.screenDataObject(screenData, inboxArrayName);
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		} else {
			return recentDataArray;
		}
	}

	// updatedKey values: "read" for my inbox list, "viewed" for messages list
	private void markMessageAsReadInRawData(JSONArray jsonArray, String updatedKey) {
		markAsRead(updatedKey, jsonArray);
		// When getListArrayData fell back to the recent data, that array is patched twice. Setting
		// true twice has no further effect.
		markAsRead(updatedKey, recentDataArray);
		updateUnreadMessages();
	}

	// updatedKey values: "read" for my inbox list, "viewed" for messages list
	private void markAsRead(String updatedKey, JSONArray response) {
		if (response != null) {
			for (int i = 0; i < response.length(); i++) {
				JSONObject jo = response.optJSONObject(i);
				// JSONObject does not override equals, so only the very object returned by
				// getRawData() matches here.
				if (jo != null && jo.equals(selectedTDMessage.getRawData())) {
					try {
						jo.put(updatedKey, true);
					} catch (JSONException e) {
						Logger.TDLogE(this, e.getMessage());
					}
					unreadMessages.remove(selectedTDMessage);
				}
			}
		}
	}

	// mark message as unread except opened message
	private void markAsUnread(TDMessageV2 tdMessageV2) {
		if (tdMessageV2 == null || openMessageRoomId.equals(tdMessageV2.getId())) return;
		tdMessageV2.setViewed(false);
		try {
			tdMessageV2.getRawData().put("read", false);
		} catch (JSONException e) {
			Logger.TDLogE(this, e.getMessage());
		}
	}

	private View createMailSwitchView(Field field) {
		View walkthroughView = null;
		// Built only when there are at least two options. The first option is the inbox tab and
		// the second is the message center tab, and exactly one of them starts selected.
		if (field.options.size() > 1) {
			walkthroughView = LayoutInflater.from(mainAct).inflate(R.layout.gardafen_view_switch_view, null);

			FieldOption firstTab = field.options.get(0);
			tvVPCInbox = (TextView) walkthroughView.findViewById(R.id.gardafen_switch_view_first);
			tvVPCInbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainAct.getResources().getDimension(R.dimen.tdfont_regular_body_size));
			tvVPCInbox.setText(firstTab.text);
			tvVPCInbox.setSelected(firstTab.selected);

			tvMessageCenter = walkthroughView.findViewById(R.id.gardafen_switch_view_second);
			tvMessageCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainAct.getResources().getDimension(R.dimen.tdfont_regular_body_size));
			tvMessageCenter.setSelected(!firstTab.selected);
			tvMessageCenter.setText(field.options.get(1).text);
			walkthroughView.setOnClickListener(inboxChangeClickListener);
		}
		return walkthroughView;
	}

	private void toggleMessageTypeTab() {
		if (tvMessageCenter != null && tvVPCInbox != null) {
			if (tvMessageCenter.isSelected()) {
				tvMessageCenter.setSelected(false);
				tvVPCInbox.setSelected(true);
				// Entering the inbox restarts paging from the screen's default pagination. Leaving
				// it disables paging.
				JSONObject paginationJSON = getDefaultPagination();
				if (paginationHelper != null && paginationJSON != null) {
					paginationHelper.resetPagination(paginationJSON);
				}
			} else {
				tvMessageCenter.setSelected(true);
				tvVPCInbox.setSelected(false);
				if (paginationHelper != null) {
					paginationHelper.disablePagination();
				}
			}
			setResponseData(getListData());
		}
	}

	public void selectVPCInboxTab() {
		// Does nothing when the inbox is already showing.
		if (!isMyInboxSelected()) {
			toggleMessageTypeTab();
		}
	}

	private final View.OnClickListener inboxChangeClickListener = v -> toggleMessageTypeTab();

	private void configureLiveMessaging() {
		PubNubHelper pubNubHelper = PubNubHelper.INSTANCE;
		Object pubNubJSON = Misc.screenDataObject(screenData, "websocket_auth");
		if (pubNubJSON instanceof JSONObject) {
			pubNubHelper.initiate(pubNubHelper.parsePubNubSettings((JSONObject) pubNubJSON));
			pubNubHelper.addListener(new PubNubListener(new LiveMessagingListener()));
            obtainLiveMessageDecryptAction();
        }
    }

    private void obtainLiveMessageDecryptAction() {
        Object actionJSONObj = Misc.screenDataObject(screenData, "websocket_refresh_room_action");
        if (actionJSONObj instanceof JSONObject) {
            liveMessageDecrypt = ScreenParser.parseAction((JSONObject) actionJSONObj);
        }
    }
    private class LiveMessagingListener implements PubNubEventListener {

        @Override
        public void onMessageReceived(@NotNull JsonElement message) {
            // The inherited request's params are reused across messages. The payload is expected
            // to be a JSON primitive holding the encrypted text, which the refresh-room action
            // decrypts.
            urlRequest.params.put("encrypt_message", message.getAsString());
            User user = ApiInstance.currentUser;
            if (user != null) {
                urlRequest.params.put("logged_in_member_id", user.getMemberID());
            }
            new MessageDecryptManager(mainAct, liveMessageDecrypt, urlRequest, new MessageDecryptListenerImpl()).run();
        }

        @Override
        public void onError() {
            Logger.TDLogE(this, "LiveMessagingListener onError()");
        }
    }

	private class MessageDecryptListenerImpl implements MessageDecryptListener {

		@Override
		public void onSuccess(@NotNull Object response) {
			if (response instanceof JSONObject) {
				insertMessageRoom(new TDMessageV2((JSONObject) response));
			}
		}

		@Override
		public void onError(@NotNull com.gardafen.members.sdk.api.Error urlResponseError) {
			actionFailureCompletion(urlResponseError);
		}
	}

	/**
	 * The placeholder is removed first. The slot is taken at the first inbox cell before the old
	 * copy of the room is removed, so an updated room moves to the top of the list.
	 */
	private void insertMessageRoom(TDMessageV2 roomMessage) {
		removeNoMessagesView();
		int rowPosition = getNewMessagePosition();
		if (myInboxMessageList.contains(roomMessage)) {
			myInboxMessageList.remove(roomMessage);
			removeExistingRoom(roomMessage);
		}
		markAsUnread(roomMessage);
		insertNewRow(roomMessage, rowPosition);
		editAndSaveJson(roomMessage);
	}

	private int getNewMessagePosition() {
		for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
			if (screenItemsContainer.getChildAt(i) instanceof MessageInboxCellView) {
				return i;
			}
		}
		// With no inbox cell present, inserts before the last child.
		return screenItemsContainer.getChildCount() - 1;
	}

	private void removeExistingRoom(TDMessageV2 roomMessage) {
		for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
			if (screenItemsContainer.getChildAt(i) instanceof MessageInboxCellView) {
				MessageInboxCellView mailCell = (MessageInboxCellView) screenItemsContainer.getChildAt(i);
				MessageInboxTableRowData trd = mailCell.getTableRowData();
				tableRows.remove(trd);
				if (trd.getTdMessageV2().getMessageRoomId() == roomMessage.getMessageRoomId()) {
					int childAt = screenItemsContainer.indexOfChild(mailCell);
					// The view after the cell is removed before the cell itself. Removing the cell
					// first would shift that index onto a different view.
					screenItemsContainer.removeViewAt(childAt + 1);
					screenItemsContainer.removeView(mailCell);
					break;
				}
			}
		}
	}

	/**
	 * Moves the room to the front of the stored inbox array, dropping the first entry that equals
	 * it.
	 */
	private void editAndSaveJson(TDMessageV2 roomMessage) {
		JSONArray inboxRawData = getListArrayData(MY_INBOX_KEY);
		for (int i = 0; i < inboxRawData.length(); i++) {
			JSONObject jo = inboxRawData.optJSONObject(i);
			TDMessageV2 tdMessageV2 = new TDMessageV2(jo);
			if (tdMessageV2.equals(roomMessage)) {
				inboxRawData.remove(i);
				break;
			}
		}

		JSONArray newJSONArray = new JSONArray();
		newJSONArray.put(roomMessage.getRawData());
		for (int i = 0; i < inboxRawData.length(); i++) {
			newJSONArray.put(inboxRawData.optJSONObject(i));
		}
		updateScreenData(newJSONArray);
	}

	private void updateScreenData(JSONArray newJSONArray) {
		Object o = screenData.data.get("screen_data");
		if (o instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) o;
			try {
				jsonObject.put(MY_INBOX_KEY, newJSONArray);
			} catch (JSONException e) {
				Logger.TDLogE(this, e.getMessage());
			}
		}
		screenData = ApiInstance.data.reSaveScreenData(screenData);
	}

	private void removeNoMessagesView() {
		// A lone empty entry is the "no messages" placeholder. It is dropped before a real room is
		// shown.
		if (myInboxMessageList.size() == 1 && myInboxMessageList.get(0).isEmpty()) {
			TDMessageV2 noMessageV2 = myInboxMessageList.get(0);
			myInboxMessageList.remove(noMessageV2);
			removeExistingRoom(noMessageV2);
		}
	}

	private void configurePagination() {
		JSONObject paginationJSON = getDefaultPagination();
		if (paginationJSON != null) {
			paginationHelper = new MessageListPaginationHelper(rootScrollView, this, screenItemsContainer, mainAct);
			paginationHelper.setPaginationJSON(paginationJSON);
		}
	}

	@Nullable
	private JSONObject getDefaultPagination() {
		Object paginationObj = Misc.screenDataObject(screenData, "pagination");
		if (paginationObj instanceof JSONObject) {
			return (JSONObject) paginationObj;
		}
		return null;
	}

	@Override
	public void onLoadMore(@NotNull JSONObject paginationJSON) {
		// Only one page request is in flight at a time. The flag is cleared on success or failure.
		if (isPaginationRequested) return;
		Object fetchActionObj = Misc.screenDataObject(screenData, "fetch_action");
		if (fetchActionObj instanceof JSONObject) {
			Action action = ScreenParser.parseAction((JSONObject) fetchActionObj);
			// The pagination object from the helper is sent as the fetch action's data.
			action.data = paginationJSON;
			handleAction(action, null);
			isPaginationRequested = true;
		}
	}

	private void handlePaginationResponse(JSONArray roomsJSONArray) {
		if (roomsJSONArray == null) return;
		for (int i = 0; i < roomsJSONArray.length(); i++) {
			try {
				TDMessageV2 roomMessage = new TDMessageV2((JSONObject) roomsJSONArray.get(i));
				// The child count is read again for each room, so every room goes just before the
				// last child and page order is kept.
				int childCount = screenItemsContainer.getChildCount();
				insertNewRow(roomMessage, childCount - 1);
			} catch (JSONException e) {
				Logger.TDLogE(this, e.getMessage());
			}
		}
		isPaginationRequested = false;
	}

	private void insertNewRow(TDMessageV2 roomMessage, int position) {
		MessageInboxTableRowData trd = createMessageInboxTRD(roomMessage, position);
		myInboxMessageList.add(roomMessage);
		createRowCellView(null, position, trd);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Disposed on pause. onStart builds a new helper through configurePagination.
		if (paginationHelper != null) {
			paginationHelper.dispose();
		}
	}
}
