/*
 * Runs a poll as a list-item editor. Option 134 supplies the choices, one per line, and option 135
 * supplies the question. Those choices feed the radio options, the adapter labels and the pie
 * chart. buildPollView adds a question panel that ends with the vote count. Its button, shown only
 * when there are items, opens a frequency pie chart of the votes. Item lookups go through a
 * configuration found by a fixed title, and the item is moved onto that configuration when it sits
 * elsewhere.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class PollModule extends ListItemEditFragment {

	/**
	 * Null until option 134 arrives, so getOptionText, getRadioOptions, getOptionIndex,
	 * configureAdapter and buildPollView depend on that result coming first.
	 */
	private String[] options;
	private String title = "";
	/** The chart's background colour; empty for the theme's. */
	private String backgroundColour = "";

	/** The icon that the host screen shows (its EX_ICSTR and EX_ICRESPTH extras), handed on to the chart. */
	String getIconText() {
		return getActivity().getIntent().getStringExtra( "EX_ICSTR" );
	}

	String getIconResourcePath() {
		return getActivity().getIntent().getStringExtra( "EX_ICRESPTH" );
	}

	/** The field of the votes that the chart counts (ChartBuilder reads it from the default item's updated-at). */
	long getUpdatedAt() {
		return answerFieldId;
	}

	@Override
	public void onResult( int optionId, String value )  {
		
		super.onResult( optionId, value );
		
		switch( optionId ) {
			case 134:
				options = value.split( AppUtils.LINE_BREAK );
				break;
			case 135:
				title = value;
				break;
		}
	}
	
	
	@Override
	String getOptionText(int optionIndex) {
		
		// An index at or past the count yields an empty label rather than an exception. For
		// example, index 3 with three choices gives an empty label.
		return optionIndex < options.length ? options[optionIndex] : "";
	}
	
	@Override
	long resolveItemRowId( ListDatabase db ) {
		
		// The item's configuration is compared with the one found by this fixed title. The item is
		// reassigned only on a mismatch, and the configuration id is what the method returns.
		String transientConfigGuid = "4b530122-03dd-4f45-a050-de8fea7c937c";
		long transientConfigId = db.getConfigurationIdByTitle( transientConfigGuid );

		if( db.getItemConfigId( (int)itemId ) != transientConfigId ) {
			db.setItemListConfig( itemId, transientConfigId );
		}

		return transientConfigId;
	}
	

	@Override
	String[] getRadioOptions() {
		
		return options;
	}
	
	@Override
	int getOptionIndex( String listKey ) {
		
		for( int i = 0; i < options.length; i++ ) {
			if( options[i].equals( listKey ) ) return i;
		}
		
		// A key matching no choice maps to index 0, the same result as a match on the first
		// choice.
		return 0;
	}

	
	@Override
	void resetViews() {
		super.resetViews();
	}
	
	
	@Override
	void buildPollView( Bundle savedInstanceState ) {
		
		super.buildPollView( savedInstanceState );
		
		LinearLayout special = (LinearLayout) getActivity().getLayoutInflater().inflate( R.layout.mab_mod_special_ui_poll, specialArea );

		TextView qv = (TextView) special.findViewById( R.id.tv_mod_special_ui_poll_question );
		Button b = (Button) special.findViewById( R.id.btn_mod_special );
		b.setVisibility( hasItems() ? View.VISIBLE : View.GONE );
		b.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				ChartBuilder cb = new ChartBuilder( getActivity(), items );
				cb.setGraphType( ChartBuilder.graphTypePieNumberFreq );
				cb.setValueIsIndex( true );
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
				// Sizes are multiplied by scaledDensity, so 14 and 15 scale like sp. For example,
				// at a density of 2.0 the labels are 28 px and the title is 30 px.
				cb.setLabelTextSize( 14f * metrics.scaledDensity );
				cb.setChartTitleSize( 15f * metrics.scaledDensity );
				cb.setLabels( options );
				cb.setBackgroundColor( AppUtils.resolveColor( getActivity(), miniAppId, backgroundColour, AppUtils.themeVariant( themeIndex ) ) );
				cb.setThemeOverride( themeIndex );
				cb.setOwnerId( miniAppId );
				cb.setIconText( getIconText() );
				cb.setIconResourcePath( getIconResourcePath() );
				
				// This throwaway default item carries the row id in created-at. It is placed on
				// the session just before the chart is shown.
				ListItem liTemp = new ListItem();
				liTemp.setTitle( "tmppoll" );
				liTemp.setPosition( Integer.valueOf( 6 ) );
				liTemp.setUpdatedAt( getUpdatedAt() );
				liTemp.setCreatedAt( itemRowId );
				
				ListSession.getInstance().setDefaultItem( liTemp );
				
				cb.show( chartHost );
			}
		} );
		
		// For example, the title Lunch, choices Pizza and Soup, a hidden fields scroll view and
		// three items give 'Lunch', a blank line, then "Pizza, Soup", a blank line, then the
		// votes-so-far text followed by 3. When the scroll view is visible, the choices line is
		// left out.
		String q = "'" + title + "'" + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK;
		if( fieldsScrollView.getVisibility() == View.GONE ) {
			
			for( int i = 0; i < options.length; i++ ) {
				q = q + ( i > 0 ? ", " : "" ) + options[i];
			}
		}
		q = q + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK + getString( R.string.mab_general_votes_so_far ) + " " + items.size();
		
		qv.setText( q );
	}
	

	@Override
	long readVoteState( ListDatabase db ) {
		
		// Reading the vote state goes through resolveItemRowId, so it can also move the item onto
		// the poll configuration.
		return resolveItemRowId( db );
	}
	

	@Override
	void configureAdapter( MabListAdapter adapter ) {
		
		super.configureAdapter( adapter );
		
		adapter.setLabels( options );
	}
	

	@Override
	CharSequence getFieldHint() {
		return getString( R.string.mab_general_voting_instruction );
	}
	

	@Override
	CharSequence getFieldTitleHint() {
		return getString( R.string.mab_general_voting_footnote );
	}
	

	@Override
	boolean isPathVisible() {
		return false;
	}
	

	@Override
	boolean isConfigNameVisible() {
		return false;
	}
	

	@Override
	boolean shouldShowAll() {
		return true;
	}
	

	@Override
	boolean isTitleVisible() {
		return false;
	}
	

	@Override
	boolean isNotesPanelVisible() {
		return false;
	}
	
	
	@Override
	boolean isRemindVisible() {
		return false;
	}
	

	@Override
	boolean isTodoVisible() {
		return false;
	}
	

	@Override
	boolean hasFieldRadioOptions() {
		return true;
	}
	
	
	@Override
	public int getEditorMode() {
		return 1;
	}
	

	@Override
	boolean isReadOnly() {
		return false;
	}
	

	@Override
	boolean isFavouritable() {
		return false;
	}
}
