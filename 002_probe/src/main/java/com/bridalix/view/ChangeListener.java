package com.bridalix.view;

/** Receives data events from a panel and refresh events from a tab pane. */
public interface ChangeListener {

	/** Invoked whenever the data content of a panel changes. */
	public void onDataUpdate(DataEvent event);

	/** Invoked when a tab panel is activated, deactivated or refreshed. */
	public void onRefresh(RefreshEvent event);
}
