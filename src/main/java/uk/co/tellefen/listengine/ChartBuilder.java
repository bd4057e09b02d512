/*
 * Builds AChartEngine chart views from a list of rows and the items held in the ListSession
 * singleton, then either puts the view into a host layout or starts ClstGraphActivity to show it.
 * showChart picks a path from graphType: dual-axis lines go through buildDualAxisChart, pies
 * through buildPieChart, and the other types through buildDataset, computeAxisRanges and
 * createSeriesRenderer, in that order. Each builder stores its view in ListSession and records the
 * plotted rows in displayedRows, which the click listener indexes by point to build a toast about
 * the touched row. The setters must run before showChart, and a builder must be constructed before
 * getGraphTypes, because the constructor fills the static type names.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.catalistapp.mab.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart.Type;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.IndexXYMap;

/**
 * Builder state lives in instance fields that showChart and its helpers overwrite as they run, so
 * the order of calls inside showChart matters: titles are set first, then the dataset, then the
 * axis ranges, then the renderer that reads them.
 */
public class ChartBuilder extends DatabaseWriter {

	/**
	 * Static and replaced by every constructor call. It holds five colours that line up by index
	 * with pointStyles, which is enough for the at most five series buildDataset can add.
	 */
	private static int[] seriesColors;
	/**
	 * Matched to seriesColors by index, so series i gets colour i and point style i in
	 * createSeriesRenderer.
	 */
	static final PointStyle[] pointStyles = {PointStyle.CIRCLE, PointStyle.DIAMOND, PointStyle.TRIANGLE,
			PointStyle.SQUARE, PointStyle.X};

	/**
	 * Read only by the PieNumberFreq path of buildPieChart, where it makes each entry value be
	 * read as an index into the label list.
	 */
	private boolean valueIsIndex = false;
    /**
     * Zero means no background was chosen; the renderers only apply the colour when it is nonzero.
     */
    private int backgroundColor = 0;
    /**
     * The category list for PieNumberFreq; buildPieChart copies it into its own local label list.
     */
    private String[] labels = new String[0];
    /**
     * Rows in the order their points were plotted. The click listener looks up the row for a
     * touched point by point index, and the x text labels number these rows from 1. Rows are only
     * ever added here, never removed.
     */
    List<ListItem> displayedRows = new ArrayList<ListItem>();
    /**
     * Compared against the static type names set by the constructor; the empty default matches
     * none, so showChart then builds no chart view.
     */
    private String graphType = "";
    private String yTitle = "";
    private String auxText = "";
    /**
     * Each row's entries are searched by config field id to find the values to plot; every builder
     * walks this list in order.
     */
    List<ListItem> rows;
    private String categoryTitle;
    private String xTitle = "";
    private String chartTitle = "";
    /**
     * A value of -1 means the default is used: 14 for label and legend text and 15 for titles.
     */
    private float labelTextSize = -1;
	private float chartTitleSize = -1;
	/**
	 * Filled by computeAxisRanges and read by createSeriesRenderer, so the ranges must be computed
	 * before the renderer is made.
	 */
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;

	/**
	 * Passed to the chart activity as the EX_MAID extra; -1 when never set.
	 */
	private long ownerId = -1;
	/**
	 * MODE_FIRST selects black text and a dark grey grid; any other value selects white text and a
	 * light grey grid.
	 */
	private int themeOverride = ListEngineConfig.MODE_THIRD;
	private String iconResourcePath = "";
	private String iconText = "";

	private Context context;
	/** The container that show() puts the chart in, instead of the chart screen. */
	private LinearLayout host;

	/**
	 * Reads the five series colours and the ten graph type names from resources. Because these
	 * fields are static, the context of the most recently constructed builder decides them for
	 * every instance.
	 */
	public ChartBuilder(Context context, List<ListItem>rows){
		this.context = context;
		seriesColors = new int[] {
        		context.getResources().getColor(R.color.mm_graph_blue_default),
        		context.getResources().getColor(R.color.mm_graph_green_default),
        		context.getResources().getColor(R.color.mm_graph_cyan_default),
        		context.getResources().getColor(R.color.mm_graph_yellow_default),
        		context.getResources().getColor(R.color.mm_graph_red_default)
        };
		graphTypeCubicLine = context.getResources().getString(R.string.graph_type_cubic_line);
	 	graphTypeLine = context.getResources().getString(R.string.graph_type_line);
		graphTypeCubicLine2y = context.getResources().getString(R.string.graph_type_cubic_line_2y);
		graphTypeLine2y = context.getResources().getString(R.string.graph_type_line_2y);
		graphTypeBar = context.getResources().getString(R.string.graph_type_bar);
		graphTypeBarStacked = context.getResources().getString(R.string.graph_type_bar_stacked);
		graphTypeScatter = context.getResources().getString(R.string.graph_type_scatter);
		graphTypePieSelnFreq = context.getResources().getString(R.string.graph_type_pie_seln_freq);
		graphTypePieNumber = context.getResources().getString(R.string.graph_type_pie_number);
		graphTypePieNumberFreq = context.getResources().getString(R.string.graph_type_pie_number_freq);
		// The list is kept by reference, so rows added to it later are seen by the next showChart
		// call.
		this.rows = rows;
		categoryTitle = context.getResources().getString(R.string.general_graphs_charts);
	}

	public void setChartTitleSize(float chartTitleSize) {
		this.chartTitleSize = chartTitleSize;
	}

	public void setLabelTextSize(float labelTextSize) {
		this.labelTextSize = labelTextSize;
	}

	/**
	 * Shows the chart in the given container rather than on the chart screen.
	 */
	public void show(LinearLayout host){
		// Setting host before showChart makes its last step put the view into this layout instead
		// of starting the chart activity.
		this.host = host;
		showChart(chartTitle);
	}

	/**
	 * Sets the axis titles, builds the chart view for graphType into ListSession, then shows it
	 * either in host or through an Intent. The Intent stays empty or becomes null (dual-axis
	 * mismatch) when no chart could be built, and only a non-null Intent is started.
	 */
	public void showChart(String chartTitle){
		Intent chartIntent = new Intent();

		// Position 3 gives a date axis and position 5 a time axis; both make the line path build
		// TimeSeries instead of XYSeries.
		boolean timeBased = false;
		if(ListSession.getInstance().getCurrentItem() != null && ListSession.getInstance().getCurrentItem().getPosition() != null){
			if (ListSession.getInstance().getCurrentItem().getPosition().equals(3) ||
					ListSession.getInstance().getCurrentItem().getPosition().equals(5)) {
				timeBased = true;
			}
		}
		// Stored in the field because createSeriesRenderer and buildPieChart read the title from
		// there rather than from a parameter.
		this.chartTitle = chartTitle;
		if(graphType.equals(graphTypeScatter)){
			xTitle = "X";
		}else{
			// With no current item the x values are sequence numbers, so the axis is titled with
			// the sequence-number string; buildXySeries and buildTimeSeries may overwrite xTitle
			// again while plotting.
			xTitle = (ListSession.getInstance().getCurrentItem() == null
					? context.getResources().getString(R.string.graph_selection_list_seq_num) : ListSession.getInstance().getCurrentItem().getTitle());
		}
		if(graphType.equals(graphTypeCubicLine2y) || graphType.equals(graphTypeLine2y)){
			// Returns null when the two items cannot be paired; a toast has then been shown, and
			// the final null check keeps any activity from starting.
			chartIntent = buildDualAxisChart(context);
		}else if(graphType.equals(graphTypePieSelnFreq)||graphType.equals(graphTypePieNumber)||graphType.equals(graphTypePieNumberFreq)){
			chartIntent = buildPieChart();
		}else{

			if(graphType.equals(graphTypeScatter)){
				yTitle = "Y";
			}else{
				yTitle = (ListSession.getInstance().getSelectedItem() == null
						? context.getResources().getString(R.string.graph_selection_list_seq_num) : ListSession.getInstance().getSelectedItem().getTitle());
			}
			// The dataset comes first because computeAxisRanges measures it and
			// createSeriesRenderer needs both its series count and the ranges it produced.
			XYMultipleSeriesDataset dataset = buildDataset(timeBased);
			computeAxisRanges(dataset);
			// One colour and point style per series; the count can be at most five because that is
			// the size of the colour and style arrays.
			XYMultipleSeriesRenderer renderer = createSeriesRenderer(dataset.getSeriesCount());
			renderer.setYTitle(yTitle, 0);

			renderer.setYLabelsAlign(Align.LEFT ,0);
			if(graphType.equals(graphTypeLine)||graphType.equals(graphTypeCubicLine)){
				if(timeBased){
					// Picks a short date or short time pattern in the device locale to match the
					// position chosen above.
					java.text.DateFormat dateFormat = null;
					if(ListSession.getInstance().getCurrentItem().getPosition().equals(3)){
						dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
					}else if(ListSession.getInstance().getCurrentItem().getPosition().equals(5)){
						dateFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());
					}
					// toLocalizedPattern yields the pattern string that getTimeChartView takes for
					// its x labels; if the format is not a SimpleDateFormat no time chart view is
					// made.
					if(dateFormat instanceof SimpleDateFormat){
						String fmt = ((SimpleDateFormat)dateFormat).toLocalizedPattern();
						ListSession.getInstance().setChartView(ChartFactory.getTimeChartView(context, dataset, renderer, fmt));
						chartIntent = new Intent(context, ClstGraphActivity.class);
					}
				}else{
					if(graphType.equals(graphTypeLine))
						ListSession.getInstance().setChartView(ChartFactory.getLineChartView(context, dataset, renderer));
					else if(graphType.equals(graphTypeCubicLine))
						ListSession.getInstance().setChartView(ChartFactory.getCubeLineChartView(context, dataset, renderer, 0.3f));
					chartIntent = new Intent(context, ClstGraphActivity.class);
				}
			}else if(graphType.equals(graphTypeBar)){
				// Bars get narrow gaps and the same margins that are set again below for all XY
				// types.
				renderer.setBarSpacing(0.1d);
				renderer.setMargins(new int[]{30, 50, 50, 30});
				ListSession.getInstance().setChartView(ChartFactory.getBarChartView(context, dataset, renderer, Type.DEFAULT));
				chartIntent = new Intent(context, ClstGraphActivity.class);

			}else if(graphType.equals(graphTypeBarStacked)){
				ListSession.getInstance().setChartView(ChartFactory.getBarChartView(context, dataset, renderer, Type.STACKED));
				chartIntent = new Intent(context, ClstGraphActivity.class);
			}else if(graphType.equals(graphTypeScatter)){
				ListSession.getInstance().setChartView(ChartFactory.getScatterChartView(context, dataset, renderer));
				chartIntent = new Intent(context, ClstGraphActivity.class);
			}


			// These settings are applied to the same renderer object the chart view was just made
			// from, after the view exists.
			renderer.setLabelsColor(getTextColor());
			renderer.setXLabelsColor(getTextColor());
			renderer.setYLabelsColor(0, getTextColor());
			renderer.setGridColor(getGridColor());
			renderer.setAxesColor(getGridColor());

			renderer.setLegendTextSize( labelTextSize == -1 ? 14 : labelTextSize);
			renderer.setMargins(new int[]{30, 50, 50, 30});

			// With no current item the x values are sequence numbers 1, 2, 3, so each number is
			// replaced by the title of the row at that position in displayedRows. Titles are cut
			// to 15 characters, for example a 16-character title loses its last character, and an
			// empty title shows the not-set string.
			if(ListSession.getInstance().getCurrentItem() == null){
				renderer.setXTitle("");
				renderer.setLabelsTextSize(labelTextSize != -1 ? labelTextSize : 14);
				renderer.setXLabels(0);//Required to stop the axis labels overlapping the label text axis
				// Tilting the labels by -30 degrees keeps long row titles from running into each
				// other.
				renderer.setXLabelsAngle(-30);
				int textLabelIndex = 1;
            	for(ListItem row : displayedRows){

            		int len = row.getTitle().length();
            		renderer.addXTextLabel(textLabelIndex,
            				(len == 0 ? context.getResources().getString(R.string.general_not_set) :
            				row.getTitle().substring(0, Math.min(len, 15))));
            		textLabelIndex++;
            	}
            }

			renderer.setClickEnabled(true);
			renderer.setSelectableBuffer(25);//buffer of 25 pixels
			// Must follow setChartView, because the listener is attached to whatever view
			// ListSession holds at this moment.
			attachClickListener();

		}

		// An Android View can have only one parent, so the chart view is removed from any previous
		// container before the host is emptied and given the view.
		if(host != null){
			View chartView = ListSession.getInstance().getChartView();
			if(chartView.getParent() != null) ((android.view.ViewGroup)chartView.getParent()).removeView(chartView);
			host.removeAllViews();
			host.addView(chartView);
		}else if(chartIntent != null){
			// These extras replace any value with the same key already in the Intent, including
			// the theme extra set by buildPieChart.
			chartIntent.putExtra("EX_MAID", ownerId);
			chartIntent.putExtra("EX_LT_THM_OVRIDE", themeOverride);
			chartIntent.putExtra("EX_ICRESPTH", iconResourcePath);
			chartIntent.putExtra("EX_ICSTR", iconText);
			// The cast for the fade transition requires context to be an Activity.
			context.startActivity(chartIntent);
			((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}


	/**
	 * Finds the smallest and largest x and y over every series, then widens them by margins.
	 * Example for a bar chart with five items at x 1 to 5 and y 10 to 30: rangeX 4 gives marginX
	 * (1/4)*(5/2) = 0.25*2 = 0.5 because 5/2 is integer division, so x runs 0.5 to 5.5; marginY is
	 * 5% of 20 = 1, so maxY is 31 and minY drops to 0 because no value is negative.
	 */
	private void computeAxisRanges(XYMultipleSeriesDataset dataset){
    	minY = Double.MAX_VALUE;
    	minX = Double.MAX_VALUE;
        maxX = Double.MIN_VALUE;
        maxY = Double.MIN_VALUE;
		// The item count of the longest series, used only for the bar margin.
		int maxItems = 0;
        for(int i = 0; i < dataset.getSeriesCount(); i++){
        	XYSeries singleSeries = dataset.getSeriesAt(i);
        	if(singleSeries.getItemCount() > maxItems) maxItems = singleSeries.getItemCount();
        	double minSeriesY = singleSeries.getMinY();
        	double minSeriesX = singleSeries.getMinX();
        	double maxSeriesX = singleSeries.getMaxX();
        	double maxSeriesY = singleSeries.getMaxY();
        	if(minSeriesY < minY) minY = minSeriesY;
        	if(minSeriesX < minX) minX = minSeriesX;
        	if(maxSeriesY > maxY) maxY = maxSeriesY;
        	if(maxSeriesX > maxX) maxX = maxSeriesX;
        }

        double rangeX = maxX - minX;
        double rangeY = maxY - minY;
        double marginX = 0d;
        if(graphType.equals(graphTypeBar)){

        	// The margin scales with the number of bars so the end bars are not cut at the axis
        	// edges; a single x value gives a zero range and no margin.
        	marginX = (rangeX == 0 ? 0d : (1d / rangeX) * (maxItems/2));

        }else if(graphType.equals(graphTypeLine2y)||graphType.equals(graphTypeCubicLine2y)){
        	// Dual-axis charts get no x padding.
        	marginX = 0d;
        }else{
        	// Other types get 5% padding on each side of x; for x from 1 to 5 that is 0.2.
        	marginX = 0.05d * rangeX;
        }
        double marginY = 0.05d * rangeY;
        maxX += marginX;
        maxY += marginY;
        minX -= marginX;

        // Bars are drawn from zero, so the y axis starts at zero unless some value is negative, in
        // which case it keeps the lowest value and adds the margin below it.
        if(graphType.equals(graphTypeBar)){
        	if(minY < 0d)
        		minY -= marginY;
        	else
        		minY = 0d;
        }else{
        	minY -= marginY;
        }
    }

	/**
	 * Decides whether the selected and previous items can be drawn against each other. Both must
	 * be non-null because their keys are read first. The keys are the order key, or the created-at
	 * time when there is none, and they must be equal. Then each row whose config id equals the
	 * selected item's created-at must hold a value for both items or be unset for both. A row
	 * holding one and not the other, or holding neither field at all, makes the result false.
	 */
	private boolean hasPairedData(){
		boolean result = false;
		ListItem selectedItem = ListSession.getInstance().getSelectedItem();
		ListItem prevItem = ListSession.getInstance().getPreviousItem();
		long selnOrderKey = (selectedItem.getOrderKey() != null ?
				selectedItem.getOrderKey() : selectedItem.getCreatedAt());
		long prevOrderKey = (prevItem.getOrderKey() != null ?
				prevItem.getOrderKey() : prevItem.getCreatedAt());
		// Different keys mean the items belong to different groups, so the result stays false
		// without scanning rows.
		if(selnOrderKey == prevOrderKey){
			for(ListItem row : rows){
				if(row.getConfigId() == selectedItem.getCreatedAt()){
					//This is the right row
					boolean selnFound = false;
					boolean selnNotSet = false;
					boolean prevNotSet = false;
    				boolean prevFound = false;

					// An entry belongs to an item when its config field id equals the item's
					// updated-at value. Items with a status read a statistic from the entry's
					// metrics; items without one read the entry's value string.
					for(ConfigField entry : row.getEntries()){
						if(!selnFound && !selnNotSet){
							if(selectedItem != null){
		    					if(selectedItem.getStatus() != null){
		    						//Statistic items take their value from the entry's metrics
		    						if(entry.getConfigFieldId() == selectedItem.getUpdatedAt()){
			    						Metrics metrics = entry.getMetrics();
			        					if(metrics != null){
			        						Double selectedValue = extractValue(metrics, selectedItem);
			        						// extractValue gives null only when the chosen metric
			        						// getter returns null, which counts as not set.
			        						if(selectedValue == null){
			        							selnNotSet = true;
			        						}else{
			        							selnFound = true;
			        						}
			        					}
		    						}
		        				}else{
		        					//If the item has no status, the entry's title supplies the value
		        					if(entry.getConfigFieldId() == selectedItem.getUpdatedAt()){
			        					// A null or empty value string counts as not set, so an
			        					// empty field pairs with another empty field.
			        					if(entry.getValue() == null || entry.getValue().equals("")){
			        						selnNotSet = true;
			        					}else{
			        						selnFound = true;
			        					}
		        					}
		    					}
							}
						}
						if(!prevFound && !prevNotSet){
							if(prevItem != null){
		    					if(prevItem.getStatus() != null){
		    						//Statistic items take their value from the entry's metrics
		    						if(entry.getConfigFieldId() == prevItem.getUpdatedAt()){
			    						Metrics metrics = entry.getMetrics();
			        					if(metrics != null){
			        						Double prevValue = extractValue(metrics, prevItem);
			        						if(prevValue == null){
			        							prevNotSet = true;
			        						}else{
			        							prevFound = true;
			        						}
			        					}
		    						}
		        				}else{
		        					//If the item has no status, the entry's title supplies the value
		        					if(entry.getConfigFieldId() == prevItem.getUpdatedAt()){
			        					if(entry.getValue() == null || entry.getValue().equals("")){
			        						prevNotSet = true;
			        					}else{
			        						prevFound = true;
			        					}
		        					}
		    					}
							}
						}
						// Scanning stops once both items resolve the same way; if they resolve
						// differently the check below ends the method.
						if((selnFound && prevFound) || (selnNotSet && prevNotSet)){
							break;
						}
					}
					//The row must hold a datapoint for either both or neither of the
					//selected and previous items

					if(!((selnFound && prevFound)  ||
					(selnNotSet && prevNotSet))){
						// result is still false here, so a single mismatched row rejects the whole
						// pairing.
						return result;
					}
				}

			}
			// Also reached when no row matches the selected item's created-at, so an empty row
			// list counts as paired.
			result = true;
		}
		return result;
	}


	/**
	 * Builds a pie in one of three modes. SelnFreq counts entries per distinct selection text.
	 * Number gives each row a slice sized by its numeric value. NumberFreq counts entries per
	 * label from getLabels. A first pass over rows collects labels and a total count, a second
	 * fills one value per label, and the slices are then named with their rounded percentage.
	 */
	private Intent buildPieChart(){
		List<String> labels = new ArrayList<String>();
		ListItem item = ListSession.getInstance().getDefaultItem();
		int freqCounter = 0;
		double numSum = 0d;
		// The id entries are matched on: the default item's due date against the selection list id
		// for SelnFreq, or its updated-at against the config field id for both number modes.
		long selnAmount = 0;
		if(graphType.equals(graphTypePieSelnFreq)){
			selnAmount = item.getDueDate();
		}else if(graphType.equals(graphTypePieNumber) || graphType.equals(graphTypePieNumberFreq)){
			selnAmount = item.getUpdatedAt();
		}
		for(ListItem row : rows){

			for(ConfigField entry : row.getEntries()){
				if(graphType.equals(graphTypePieSelnFreq)){
					// Each distinct selection text becomes one label, and every matching entry
					// adds to the total used for percentages.
					if(entry.getSelectionListId() == selnAmount){
						if(!labels.contains(entry.getSelectionText())){
							labels.add(entry.getSelectionText());
						}
						freqCounter++;
					}
				}else if(graphType.equals(graphTypePieNumber)){
					if(entry.getConfigFieldId() == selnAmount){
						// One label per matching entry, while displayedRows gets each row once so
						// click lookups map slices to rows.
						labels.add(row.getTitle());
						if(!displayedRows.contains(row)){
							displayedRows.add(row);
						}
						freqCounter++;
					}
                }else if(graphType.equals(graphTypePieNumberFreq)){
					// The label list is refilled from getLabels on every entry, and contains keeps
					// duplicates out, so labels stay empty when no row has entries.
					for(int i = 0; i < this.getLabels().length; i++){
						if(!labels.contains(this.getLabels()[i])){
							labels.add(this.getLabels()[i]);
						}
					}
					if(entry.getConfigFieldId() == selnAmount){
						freqCounter++;
					}
                }
			}

		}
		// One slice value per label, filled in label order so index i pairs with labels.get(i).
		double[] itemValues = new double[labels.size()];
		if(graphType.equals(graphTypePieSelnFreq)){
			int labelCounter = 0;
			for(String label : labels){
				int countsForLabel = 0;
				for(ListItem row : rows){

					for(ConfigField entry : row.getEntries()){

						if(entry.getSelectionListId() == selnAmount){
							// An entry with a null selection text is never counted toward any
							// label.
							if(entry.getSelectionText() != null && entry.getSelectionText().equals(label)){
								countsForLabel++;
							}
						}

					}
				}
				itemValues[labelCounter] = countsForLabel;
				labelCounter++;
			}
		}else if(graphType.equals(graphTypePieNumberFreq)){
			int labelCounter = 0;
			for(String label : labels){
				int labelIndex = -1;
				int countsForLabel = 0;
				for(ListItem row : rows){

					for(ConfigField entry : row.getEntries()){

						if(entry.getConfigFieldId() == selnAmount){
							boolean labelMatch = false;
							if(entry.getValue() != null){
								// Without index mode the entry value must equal the label text
								// exactly.
								if(!getValueIsIndex()){
									labelMatch = entry.getValue().equals(label);
								}else{
									//The entry holds an index into the label list
									String labelIndexString = entry.getValue();
									// In index mode the value is a position in the label list;
									// with labels Low, Mid, High a value of 2 counts toward High.
									// A non-integer value throws NumberFormatException and a
									// negative one an index exception from the list.
									labelIndex = Integer.valueOf(labelIndexString).intValue();
									if(labelIndex < labels.size()){
										labelMatch = labels.get(labelIndex).equals(label);
									}
								}
							}
							if(labelMatch){
								countsForLabel++;
							}
						}

					}
				}
				itemValues[labelCounter] = countsForLabel;
				labelCounter++;
			}
		}else if(graphType.equals(graphTypePieNumber)){

			int labelCounter = 0;
			// Only the first matching entry in each row is used, because of the break below. Empty
			// values count as 0 and negative values are clamped to 0, so they add nothing to
			// numSum.
			for(ListItem row : rows){
				for(ConfigField entry : row.getEntries()){
					if(entry.getConfigFieldId() == selnAmount){
						double val = 0d;
						if(entry.getValue() != null && !entry.getValue().equals("")){
							val = Double.parseDouble(entry.getValue());
							val = (val < 0d ? 0 : val);
						}
						numSum += val;
						itemValues[labelCounter] = val;
						labelCounter++;
						break;
					}
				}
			}
		}
		// Thirty-six colours, reused in order when there are more slices than colours, since the
		// index is taken modulo the array length.
		int[] colors = new int[] { context.getResources().getColor(R.color.mm_graph_red_1), context.getResources().getColor(R.color.mm_graph_yellow_1),
				context.getResources().getColor(R.color.mm_graph_green_1), context.getResources().getColor(R.color.mm_graph_cyan_1),
				context.getResources().getColor(R.color.mm_graph_blue_1), context.getResources().getColor(R.color.mm_graph_violet_1),
				context.getResources().getColor(R.color.mm_graph_red_2), context.getResources().getColor(R.color.mm_graph_yellow_2),
				context.getResources().getColor(R.color.mm_graph_green_2), context.getResources().getColor(R.color.mm_graph_cyan_2),
				context.getResources().getColor(R.color.mm_graph_blue_2), context.getResources().getColor(R.color.mm_graph_violet_2),
				context.getResources().getColor(R.color.mm_graph_red_3), context.getResources().getColor(R.color.mm_graph_yellow_3),
				context.getResources().getColor(R.color.mm_graph_green_3), context.getResources().getColor(R.color.mm_graph_cyan_3),
				context.getResources().getColor(R.color.mm_graph_blue_3), context.getResources().getColor(R.color.mm_graph_violet_3),
				context.getResources().getColor(R.color.mm_graph_red_4), context.getResources().getColor(R.color.mm_graph_yellow_4),
				context.getResources().getColor(R.color.mm_graph_green_4), context.getResources().getColor(R.color.mm_graph_cyan_4),
				context.getResources().getColor(R.color.mm_graph_blue_4), context.getResources().getColor(R.color.mm_graph_violet_4),
				context.getResources().getColor(R.color.mm_graph_red_5), context.getResources().getColor(R.color.mm_graph_yellow_5),
				context.getResources().getColor(R.color.mm_graph_green_5), context.getResources().getColor(R.color.mm_graph_cyan_5),
				context.getResources().getColor(R.color.mm_graph_blue_5), context.getResources().getColor(R.color.mm_graph_violet_5),
				context.getResources().getColor(R.color.mm_graph_red_6), context.getResources().getColor(R.color.mm_graph_yellow_6),
				context.getResources().getColor(R.color.mm_graph_green_6), context.getResources().getColor(R.color.mm_graph_cyan_6),
				context.getResources().getColor(R.color.mm_graph_blue_6), context.getResources().getColor(R.color.mm_graph_violet_6) };

		CategorySeries categorySeries = new CategorySeries(" TEMP TEST ");
		for(int i = 0; i < itemValues.length; i++){
			// Frequency pies divide by the total count and number pies by the value sum. For
			// counts 3 and 1 with a total of 4 the slices read 75.0% and 25.0%, because
			// Double.toString shows the rounded value with one decimal.
			Double percentage = 0d;
			if(graphType.equals(graphTypePieSelnFreq)||graphType.equals(graphTypePieNumberFreq)){
				percentage = (double) Math.round(itemValues[i]/freqCounter  * 100d);
			}else if(graphType.equals(graphTypePieNumber)){
				percentage = (double) Math.round(itemValues[i]/numSum * 100d);
			}
			// Each slice is named like "Mid (25.0%)" and sized by its raw value, not by the
			// percentage.
			categorySeries.add( labels.get(i)+" (" + percentage.toString()+"%)", itemValues[i]);
		}
		DefaultRenderer renderer = new DefaultRenderer();
		for (int i = 0; i < itemValues.length; i++) {
		   SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
		   seriesRenderer.setColor(colors[i % colors.length]);
		   seriesRenderer.setDisplayChartValues(true);
		   renderer.addSeriesRenderer(seriesRenderer);
		}
		renderer.setChartTitle(chartTitle);
		renderer.setChartTitleTextSize(chartTitleSize == -1 ? 15 : chartTitleSize);
		renderer.setLabelsTextSize(labelTextSize == -1 ? 14 : labelTextSize);
		renderer.setLabelsColor(getTextColor());
		renderer.setLegendTextSize(labelTextSize != -1 ? labelTextSize : 14);
		renderer.setZoomButtonsVisible(true);
		if (backgroundColor != 0) {
			renderer.setApplyBackgroundColor(true);
			renderer.setBackgroundColor(backgroundColor);
		}

		ListSession.getInstance().setChartView(	ChartFactory.getPieChartView(context, categorySeries, renderer));
		Intent chartIntent = new Intent(context, ClstGraphActivity.class);
		// The cast requires context to be this activity type. showChart later puts themeOverride
		// under the same key, which replaces this value before any activity starts.
		chartIntent.putExtra("EX_LT_THM_OVRIDE", ((MabDriveRootSherlockActivity)context).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);

		// Only the Number pie has one slice per row, so only there can the click listener map a
		// slice index to a row in displayedRows.
		if((!graphType.equals(graphTypePieSelnFreq) && !graphType.equals(graphTypePieNumberFreq))) {
            renderer.setClickEnabled(true);
            renderer.setSelectableBuffer(25);//buffer of 25 pixels
			attachClickListener();
        }
		return chartIntent;
	}


	private boolean getValueIsIndex() {
		return this.valueIsIndex;
	}

	/**
	 * Sets the flag indicating whether the entries to be plotted by a Pie chart contain
	 * the label values themselves, or an index into the label values to use
	 *
	 * @param valueIsIndex true if each value entry is just an index into a list of labels
	 */
	void setValueIsIndex(boolean valueIsIndex){
		this.valueIsIndex = valueIsIndex;
	}

	/**
	 * Draws the selected item on the left axis and the previous item on a right axis, both against
	 * the current item's x values, or against sequence numbers when there is no current item.
	 * Returns null and shows a toast when the items cannot be paired or the x and y counts differ,
	 * so showChart starts nothing.
	 */
	public Intent buildDualAxisChart(Context context){
		String[] titles;
		List<double[]> yValues = new ArrayList<double[]>();
		List<double[]> xValues = new ArrayList<double[]>();
		Intent chartIntent = null;
		if(hasPairedData()){
    		 titles = new String[]{ListSession.getInstance().getSelectedItem().getTitle()};
		    // A key of 0 lets extractValues use every row. With no current item the key limits the
		    // rows to the selected item's group: its order key when flagged, otherwise its
		    // created-at.
		    long selectedOrderKey = 0;
		    if(ListSession.getInstance().getCurrentItem() == null){
		    	ListItem selectedItem = ListSession.getInstance().getSelectedItem();
		    	selectedOrderKey = (selectedItem != null ?
				(selectedItem.getFlagged() ? selectedItem.getOrderKey() : selectedItem.getCreatedAt()) :
				0);
		    }
		    	// A null current item with seqNumPermitted true makes extractValues return 1, 2, 3
		    	// for each row used.
		    	xValues.add(extractValues(ListSession.getInstance().getCurrentItem(),
		    			true, selectedOrderKey));
		    	yValues.add(extractValues(ListSession.getInstance().getSelectedItem(),
		    			true, selectedOrderKey));

		    	// extractValues skips rows that lack the field, so the x and y arrays can differ
		    	// in length, and the points can only be paired when the lengths match.
		    	if(yValues.get(0).length == xValues.get(0).length){

                    // Two scales, so the previous item can have its own y axis on the right.
                    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);

                    // Adds two series renderers, using the first two shared colours and point
                    // styles.
                    applyRendererDefaults(renderer, seriesColors, pointStyles, 2);

                    renderer.setLabelsTextSize(labelTextSize == -1 ? 14 : labelTextSize);
                    renderer.setAxisTitleTextSize(labelTextSize != -1 ? labelTextSize : 14);
                    int len = renderer.getSeriesRendererCount();
                    for (int i = 0; i < len; i++) {//wider lines
                        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        r.setLineWidth(3);
                    }

                    renderer.setShowGrid(true);
                    renderer.setXLabelsAlign(Align.RIGHT);
                    renderer.setYLabelsAlign(Align.LEFT, 0);
                    renderer.setZoomButtonsVisible(true);
                    renderer.setLabelsColor(getTextColor());
                    renderer.setXLabelsColor(getTextColor());
                    renderer.setYLabelsColor(0, getTextColor());

                    XYMultipleSeriesDataset dataset = buildMultipleDataset(titles, xValues, yValues);

                    // The right-axis labels take series 1's colour so the reader can tell which
                    // line the axis belongs to.
                    renderer.setYLabelsColor(1, seriesColors[1]);
                    renderer.setYTitle(ListSession.getInstance().getPreviousItem().getTitle(), 1);
                    renderer.setYAxisAlign(Align.RIGHT, 1);
                    renderer.setYLabelsAlign(Align.RIGHT, 1);
					if (backgroundColor != 0) {
						renderer.setApplyBackgroundColor(true);
						renderer.setBackgroundColor(backgroundColor);
						renderer.setMarginsColor(backgroundColor);
					}
                    // yValues is reused for the previous item, while xValues is kept so both
                    // series share the same x positions.
                    yValues.clear();

                    long prevOrderKey = 0;
                    if(ListSession.getInstance().getCurrentItem() == null){
                        ListItem prevItem = ListSession.getInstance().getPreviousItem();
                        prevOrderKey = (prevItem != null ?
                                (prevItem.getFlagged() ? prevItem.getOrderKey() : prevItem.getCreatedAt()) :
                                0);
                    }
                    yValues.add(extractValues(ListSession.getInstance().getPreviousItem(), true, prevOrderKey));

                    // Added on scale 1, the right-hand axis set up above.
                    addXYSeries(dataset, new String[]{ListSession.getInstance().getPreviousItem().getTitle()},
			    xValues, yValues, 1);

                    setChartSettings(renderer, chartTitle, xTitle, ListSession.getInstance().getSelectedItem().getTitle(), getGridColor(), getTextColor());

				if(graphType.equals(graphTypeLine2y)){
	                    ListSession.getInstance().setChartView(ChartFactory.getLineChartView(this.context, dataset, renderer));
	            }else if(graphType.equals(graphTypeCubicLine2y)){
	                    ListSession.getInstance().setChartView(ChartFactory.getCubeLineChartView(this.context, dataset, renderer, 0.3f));
	            }
                chartIntent = new Intent(this.context, ClstGraphActivity.class);

                renderer.setClickEnabled(true);
                renderer.setSelectableBuffer(25);//buffer of 25 pixels

                // Same relabelling as in showChart: sequence numbers are replaced by the row
                // titles in plotting order, cut to 15 characters.
                if(ListSession.getInstance().getCurrentItem() == null){
                    renderer.clearXTextLabels();
                    renderer.setXLabels(0);
                    renderer.setXTitle("");
                    int textLabelIndex = 1;
                    for(ListItem row : displayedRows){
                        int titleLen = row.getTitle().length();
                        renderer.addXTextLabel(textLabelIndex,
                                (titleLen == 0 ? context.getResources().getString(R.string.general_not_set) :
                                        row.getTitle().substring(0, Math.min(titleLen, 15))));
                        textLabelIndex++;
                    }
                }

				// Must follow setChartView above, since the listener goes on the view ListSession
				// holds.
				attachClickListener();
		    }else{
		    	DialogUtils.showLongToast(context, context.getResources().getString(R.string.graph_xydata_mismatch_error));
		    }
    	}else{
    		DialogUtils.showLongToast(context, context.getResources().getString(R.string.graph_yydata_mismatch_error));
    	}
		return chartIntent;
	}

	/**
	 * Dark grey for the MODE_FIRST theme, light grey for every other theme.
	 */
	private int getGridColor(){
        return (themeOverride == ListEngineConfig.MODE_FIRST ? Color.DKGRAY : Color.LTGRAY);
	}

	/**
	 * True when any of the five session items is a statistic item, meaning it has a status.
	 * buildDataset passes the result to buildXySeries, where it makes empty y values plot as 0.
	 */
	boolean hasSecondaryData(){
		boolean result = false;
		if(ListSession.getInstance().getSelectedItem() != null && ListSession.getInstance().getSelectedItem().getStatus() != null){
			result = true;
		}else if(ListSession.getInstance().getNextItem() != null && ListSession.getInstance().getNextItem().getStatus() != null){
			result = true;
		}else if(ListSession.getInstance().getDraftItem() != null && ListSession.getInstance().getDraftItem().getStatus() != null){
			result = true;
		}else if(ListSession.getInstance().getPendingItem() != null && ListSession.getInstance().getPendingItem().getStatus() != null){
			result = true;
		}else if(ListSession.getInstance().getLastItem() != null && ListSession.getInstance().getLastItem().getStatus() != null){
			result = true;
		}

		return result;
	}

	/**
	 * Always adds the selected item's series, even when empty, and then the next, draft, pending
	 * and last items' series, each only if it has points. getSeriesName relies on this order to
	 * name the series, and the five-series limit matches the colour and style arrays.
	 */
	private XYMultipleSeriesDataset buildDataset(boolean timeBased) {
	    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	   	ListItem primaryItem = ListSession.getInstance().getCurrentItem();
	   	ListItem secondaryItem;
	   	boolean secondaryItemHasAnalysis = hasSecondaryData();
	    dataset.addSeries((timeBased ? buildTimeSeries(primaryItem, ListSession.getInstance().getSelectedItem()) :
	  		buildXySeries(primaryItem, ListSession.getInstance().getSelectedItem(),  secondaryItemHasAnalysis)));
	    if((secondaryItem = ListSession.getInstance().getNextItem()) != null){
	    	if(timeBased){
	    		TimeSeries nextSeries = buildTimeSeries(primaryItem, secondaryItem);
	    		if(nextSeries.getItemCount() != 0)
	    			dataset.addSeries(nextSeries);
	    	}else{
	    		XYSeries nextSeries = buildXySeries(primaryItem, secondaryItem, secondaryItemHasAnalysis);
	    		if(nextSeries.getItemCount() != 0)
	    			dataset.addSeries(nextSeries);
	    	}
	    }

	    if((secondaryItem = ListSession.getInstance().getDraftItem()) != null){
	    	if(timeBased){
	    		TimeSeries draftSeries = buildTimeSeries(primaryItem, secondaryItem);
	    		if(draftSeries.getItemCount() != 0)
	    			dataset.addSeries(draftSeries);
	    	}else{
	    		XYSeries draftSeries = buildXySeries(primaryItem, secondaryItem, secondaryItemHasAnalysis);
	    		if(draftSeries.getItemCount() != 0)
	    			dataset.addSeries(draftSeries);
	    	}
	    }

	    if((secondaryItem = ListSession.getInstance().getPendingItem()) != null){
	    	if(timeBased){
	    		TimeSeries pendSeries = buildTimeSeries(primaryItem, secondaryItem);
	    		if(pendSeries.getItemCount() != 0)
	    			dataset.addSeries(pendSeries);
	    	}else{
	    		XYSeries pendSeries = buildXySeries(primaryItem, secondaryItem, secondaryItemHasAnalysis);
	    		if(pendSeries.getItemCount() != 0)
	    			dataset.addSeries(pendSeries);
	    	}
	    }

	    if((secondaryItem = ListSession.getInstance().getLastItem()) != null){
	    	if(timeBased){
	    		TimeSeries lastSeries = buildTimeSeries(primaryItem, secondaryItem);
	    		if(lastSeries.getItemCount() != 0)
	    			dataset.addSeries(lastSeries);
	    	}else{
	    		XYSeries lastSeries = buildXySeries(primaryItem, secondaryItem, secondaryItemHasAnalysis);
	    		if(lastSeries.getItemCount() != 0)
	    			dataset.addSeries(lastSeries);
	    	}
	    }
	    return dataset;
	  }

	/**
	 * Maps a status value to one statistic of the metrics: 1 total, 2 mean, 4 median, 8 range, 16
	 * standard deviation, 32 minimum, 64 maximum. Any other status returns 0. Callers only get
	 * here after checking that the status is non-null.
	 */
	private Double extractValue(Metrics m, ListItem item){
		Double value = 0d;

		switch(item.status){
		case 1:
			value = m.getTotal();
			break;
		case 2:
			value = m.getMean();
			break;
		case 4:
			value = m.getMedian();
			break;
		case 8:
			value = m.getRange();
			break;
		case 16:
			value = m.getStdDev();
			break;
		case 32:
			value = m.getMin();
			break;
		case 64:
			value = m.getMax();
			break;
		}

		return value;
	}

	  /**
	   * Copies the first count shared colours and styles, so count must not exceed five, then sets
	   * filled points, thick lines, titles, zoom, grid and the axis bounds from computeAxisRanges.
	   */
	  private XYMultipleSeriesRenderer createSeriesRenderer(int count) {
		    int[] colors = new int[count];
		    PointStyle[] styles = new PointStyle[count];
			for(int i = 0; i < count; i++){
				colors[i] = seriesColors[i];
				styles[i] = pointStyles[i];
			}
		    XYMultipleSeriesRenderer renderer = createRenderer(colors, styles);
		    // Loops over whatever series renderers setRenderer added, not over count.
		    int length = renderer.getSeriesRendererCount();
		    for (int i = 0; i < length; i++) {
		      ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
		      ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setLineWidth(3);
		    }
		    renderer.setChartTitle(chartTitle);
			renderer.setChartTitleTextSize(chartTitleSize == -1 ? 15 : chartTitleSize);
		    renderer.setApplyBackgroundColor(true);
		    // The background is always enabled, but the colour is only changed when one was set.
		    if (backgroundColor != 0) {
		        renderer.setBackgroundColor(backgroundColor);
		        renderer.setMarginsColor(backgroundColor);
			}

		    renderer.setZoomEnabled(true);
		    renderer.setZoomButtonsVisible(true);
		    renderer.setShowGridX(true);
		    renderer.setShowGridY(true);
		    renderer.setYTitle(yTitle, 0);
		    renderer.setXTitle(xTitle);
		    // With no current item the x axis carries row titles instead of numbers, so its title
		    // is blanked.
		    if(ListSession.getInstance().getCurrentItem() == null){
		    	renderer.setXTitle("");
		    }
			renderer.setLabelsTextSize(labelTextSize == -1 ? 14 : labelTextSize);
		    // These bounds come from the last computeAxisRanges run, so that method must run first
		    // on the same dataset.
		    renderer.setYAxisMin(minY);
		    renderer.setXAxisMin(minX);
		    renderer.setYAxisMax(maxY);
		    renderer.setXAxisMax(maxX);
		    return renderer;
		  }
	  @Override
	  protected XYMultipleSeriesRenderer createRenderer(int[] colors, PointStyle[] styles) {
		  // Two scales when a previous item exists, otherwise one.
		  int count = (ListSession.getInstance().getPreviousItem() == null ? 1 : 2);
		  XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(count);
		  setRenderer(renderer, colors, styles);
		  return renderer;
	  }

	  /**
	   * Sets the shared text sizes, colours, point size and margins, then adds seriesCount series
	   * renderers. colors and styles must each hold at least seriesCount elements.
	   */
	  protected void applyRendererDefaults(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles,
				int seriesCount) {

	  	renderer.setAxisTitleTextSize(chartTitleSize == -1 ? 15 : chartTitleSize);
		renderer.setChartTitleTextSize(chartTitleSize != -1 ? chartTitleSize : 15);
		renderer.setLabelsTextSize(labelTextSize == -1 ? 14 : labelTextSize);
		renderer.setLabelsColor(getTextColor());
		renderer.setLegendTextSize(labelTextSize != -1 ? labelTextSize : 14);
		renderer.setPointSize(5f);
		renderer.setMargins(new int[]{20, 30, 15, 20});
		for (int i = 0; i < seriesCount; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			r.setLineWidth(3);
			renderer.addSeriesRenderer(r);
		}
	  }


	public void setGraphType(String graphType){
		this.graphType = graphType;
	}

	/**
	 * Returns the type names in menu order; the names are null until a ChartBuilder has been
	 * constructed.
	 */
	public static List<String>getGraphTypes(){
		List<String> chartTypes = new ArrayList<String>();
		chartTypes.add(graphTypeLine);
		chartTypes.add(graphTypeCubicLine);
		chartTypes.add(graphTypeLine2y);
		chartTypes.add(graphTypeCubicLine2y);
		chartTypes.add(graphTypeBar);
		chartTypes.add(graphTypeBarStacked);
		chartTypes.add(graphTypeScatter);
		chartTypes.add(graphTypePieSelnFreq);
		chartTypes.add(graphTypePieNumber);
		chartTypes.add(graphTypePieNumberFreq);
		return chartTypes;
	}

	/**
	 * Filled from string resources by the constructor and compared against graphType to choose a
	 * chart path.
	 */
	public static String graphTypeCubicLine;
	public static String graphTypeLine;
	public static String graphTypeCubicLine2y;
	public static String graphTypeLine2y;
	public static String graphTypeBar;
	public static String graphTypeBarStacked;
	public static String graphTypeScatter;
	public static String graphTypePieSelnFreq;
	public static String graphTypePieNumber;
	public static String graphTypePieNumberFreq;


	/**
	 * Returns one value per row that holds the item's field, in row order, taking only the first
	 * matching entry of each row. Rows are limited to those whose config id equals orderKey unless
	 * orderKey is 0. For example, rows with the values "4", no field and "" give [4.0, 0.0]. With
	 * a null item and seqNumPermitted true every allowed row gives its sequence number 1, 2, 3.
	 */
	private double[] extractValues(ListItem selectedItem, boolean seqNumPermitted, long orderKey) {
		List<Double>itemsToPlot = new ArrayList<Double>();
		int seq = 1;
		Metrics rawMetrics = findValueSource(selectedItem);
		for(ListItem row : rows){
    		if((orderKey == 0 ? true : (orderKey == row.getConfigId() ? true : false))){
    			double amount = 0d;
    			boolean fullyProcessed = false;
    			for(ConfigField entry : row.getEntries()){
    				if(!fullyProcessed){
        				if(selectedItem != null){
        					if(selectedItem.getStatus() == null){
        						// Items without a status plot the entry value itself, and a null
        						// or empty value plots as 0.
        						if(entry.getConfigFieldId() == selectedItem.getUpdatedAt()){
        							amount = (entry.getValue() == null || entry.getValue().equals("")? 0 :
    									Double.valueOf(entry.getValue()).doubleValue());
        							fullyProcessed = true;
        						}
            				}else{
	        					if(entry.getConfigFieldId() == selectedItem.getUpdatedAt()){
	        						// Selected statistic items read each row's own metrics;
	        						// unselected ones use rawMetrics from findValueSource, which
	        						// is the same value on every row.
	        						if(selectedItem.getSelected()){
	        							Metrics metrics = entry.getMetrics();
			        					if(metrics != null){
			        						amount = extractValue(metrics, selectedItem);
				        					fullyProcessed = true;
			        					}
	        						}else{
	        							if(rawMetrics != null){
	        								amount = extractValue(rawMetrics, selectedItem);
		        							fullyProcessed = true;
	        							}
	        						}
		        				}
        					}
        				}else if(seqNumPermitted){
        					amount = seq;
        					fullyProcessed = true;
        				}
					}
    				if(fullyProcessed){//Only add to the labels list a row we are predisposed to plot data against
						if(!displayedRows.contains(row)){
							displayedRows.add(row);
						}
    					itemsToPlot.add(Double.valueOf(amount));
    					seq++;
    					break;
    				}
    			}
    		}
		}
    	// Copies the boxed list into the primitive array the dataset builders take.
    	double[] results = new double[itemsToPlot.size()];
    	int i = 0;
    	for(Double element : itemsToPlot){
    		results[i] = element;
    		i++;
    	}
    	return results;
    }

	/**
	 * Searches rows from the last to the first for the row whose config id equals the item's
	 * created-at or order key, so the latest such row wins. It then returns the metrics of that
	 * row's entry whose config field id equals the item's updated-at. Returns null for items
	 * without a status, for empty rows, or when no row or entry matches.
	 */
	private Metrics findValueSource(ListItem selectedItem){
		Metrics result = null;
		if(selectedItem != null && selectedItem.getStatus() != null){
			//i.e. it has analysis statistics
			if(rows.size() > 0){
				ListItem analysisRow = null;
				for(int j = rows.size() - 1; j > -1; j--){
					ListItem row = rows.get(j);
					if(row.getConfigId() == selectedItem.getCreatedAt()|| (row.getConfigId() == selectedItem.getOrderKey())){
						analysisRow = row;
						break;
					}
				}
				if(analysisRow != null){
					for(ConfigField entry : analysisRow.getEntries()){
						if(entry.getConfigFieldId() == selectedItem.getUpdatedAt()){
							result = entry.getMetrics();
							break;
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Builds one point per row from the first entry holding the x field and the first holding the
	 * y field. A null xItem or yItem uses the sequence number of plotted rows instead. Rows that
	 * never yield both values are skipped and do not advance the sequence. The series title ends
	 * up as the title of the last item that supplied a statistic or a y value.
	 */
	private XYSeries buildXySeries(ListItem xItem, ListItem yItem, boolean doZeroSubst){
    	XYSeries series = new XYSeries("");
    	//The index map tracks used x values so that identical x values
    	//can be nudged by a tiny amount and every point still gets plotted
    	IndexXYMap<Double, Double> indexMap = new IndexXYMap<Double, Double>();
    	int seq = 1;
    	Metrics rawMetrics = findValueSource(yItem);
    	for(ListItem row : rows){
			double xVal = 0d;
			double yVal = 0d;
			boolean gotX = false;
			boolean gotY = false;
			for(ConfigField entry : row.getEntries()){
				if(!gotX){
					if(xItem != null){
            			if(xItem.getStatus() == null){
                			if(entry.getConfigFieldId() == xItem.getUpdatedAt()){
                                if (entry.getValue() != null && !entry.getValue().equals("")) {
                                    xVal = Double.valueOf(entry.getValue()).doubleValue();
                                    // Overwrites the xTitle that showChart set, before
                                    // createSeriesRenderer reads it.
                                    xTitle = (graphType.equals(graphTypeScatter) ? "X" : xItem.getTitle());
                                    gotX = true;
                                }
                            }
            			}else{
                			if(entry.getConfigFieldId() == xItem.getUpdatedAt()){
                                if(xItem.getSelected()){
                            		Metrics metrics = entry.getMetrics();
                                    if (metrics != null) {
                                        if(extractValue(metrics, xItem) != null){
                                            xVal = extractValue(metrics, xItem);
                                            series.setTitle(xItem.getTitle());
                                            gotX = true;
                                        }
                                    }
                                }else{
                                	if(rawMetrics != null){
                                		if(extractValue(rawMetrics, xItem) != null){
                                            xVal = extractValue(rawMetrics, xItem);
                                            series.setTitle(xItem.getTitle());
                                            gotX = true;
                                        }
                                	}
                                }
                            }
            			}
            		}else{
            			xVal = seq;
            			gotX = true;
            			xTitle = context.getResources().getString(R.string.graph_selection_list_seq_num);
            		}
				}
				if(!gotY){
					if(yItem != null){
            			if(yItem.getStatus() == null){
                			if(entry.getConfigFieldId() == yItem.getUpdatedAt()){
                                if (entry.getValue() != null && !entry.getValue().equals("")) {
                                    yVal = Double.valueOf(entry.getValue()).doubleValue();
                                    gotY = true;
								}else if(doZeroSubst){
                                	yVal = 0.0d;
                                	gotY = true;
                                }else{
                                	// Leaving gotY false lets later entries in the same row still
                                	// supply y.
                                	gotY = false;
                                }
								if(gotY)
                                series.setTitle(yItem.getTitle());
                            }
            			}else{
                			if(entry.getConfigFieldId() == yItem.getUpdatedAt()){
                                if(yItem.getSelected()){
                            		Metrics metrics = entry.getMetrics();
                                    if (metrics != null) {
                                        if(extractValue(metrics, yItem) != null){
                                            yVal = extractValue(metrics, yItem);
                                            series.setTitle(yItem.getTitle());
                                            gotY = true;
                                        }

                                    }

                                }else{
                                	if(rawMetrics != null){
                                		if(extractValue(rawMetrics, yItem)!= null){
                                            yVal = extractValue(rawMetrics, yItem);
                                            series.setTitle(yItem.getTitle());
                                            gotY = true;
                                        }
                                	}
                                }
                            }
            			}
            		}else{
            			yVal = seq;
            			gotY = true;
            		}
				}
				// A point is added only once both values are known, and the break moves on to the
				// next row.
				if(gotX && gotY){
					//Nudge a repeated x value so the earlier point is not overwritten
					while(indexMap.get(Double.valueOf(xVal)) != null){
						// Each repeated x is moved to the next free value. For x 2.0 the +1e-12
						// step is larger, giving 2.000000000001. For 1e6 that sum rounds back to
						// 1e6, so Math.nextUp supplies the smallest larger double instead.
						xVal = Math.max(xVal + .000000000001d, Math.nextUp(xVal));
					}
					// Records the x actually used so the next duplicate is moved past it.
					indexMap.put(Double.valueOf(xVal), Double.valueOf(yVal));
					series.add(xVal, yVal);

					if(!displayedRows.contains(row)){
						displayedRows.add(row);
					}

					seq++;
					break;
				}

			}
		}
	     return series;
    }

	/**
	 * Like buildXySeries, but x is a Date parsed from the entry's date-time text. Position 3 uses
	 * ListDatabase.DATE_FORMAT and position 5 DATETIME_FORMAT, both in the default locale. A
	 * ParseException is printed and leaves gotX false, so later entries in the row can still give
	 * the date. y falls back to the sequence number when valItem is null.
	 */
	private TimeSeries buildTimeSeries(ListItem dateItem, ListItem valItem){
    	int seq = 1;
    	TimeSeries series = new TimeSeries("");

    	SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
		SimpleDateFormat timeFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);

    	Metrics rawMetrics = findValueSource(valItem);
    	for(ListItem row : rows){
			double yVal = 0d;
			java.util.Date dateObject = null;
			boolean gotX = false;
			boolean gotY = false;
    			for(ConfigField entry : row.getEntries()){
					if(!gotX){
						if(dateItem != null){
	                		if(entry.getConfigFieldId() == dateItem.getUpdatedAt()){
	                            if (entry.getDateTime() != null && !entry.getDateTime().equals("")) {
		                              	try {
		                          		   if(dateItem.getPosition().equals(3)){
		                          			   dateObject = dateFormat.parse(entry.getDateTime());
		                          		   }else if(dateItem.getPosition().equals(5)){
		                          			   dateObject = timeFormat.parse(entry.getDateTime());
		                          		   }
		                          		   	gotX = true;
										} catch (ParseException e) {
											e.printStackTrace();
										}
	                            }
	                        }
	                		// Runs on every entry until a date is found, so xTitle is the date
	                		// item's title whenever dateItem is non-null.
	                		xTitle = dateItem.getTitle();
						}
	            	}
					if(!gotY){
						if(valItem != null){
	                		if(valItem.getStatus() == null){
	                    		if(entry.getConfigFieldId() == valItem.getUpdatedAt()){
	    	                        if (entry.getValue() != null && !entry.getValue().equals("")) {
	    	                            yVal = Double.valueOf(entry.getValue()).doubleValue();
	    	                            series.setTitle(valItem.getTitle());
	    	                            gotY = true;
	    	                        }
	                            }
	                		}else{
	                    		if(entry.getConfigFieldId() == valItem.getUpdatedAt()){
	                                if(valItem.getSelected()){
		                            	Metrics metrics = entry.getMetrics();
	                                    if (metrics != null) {
	                                        if(extractValue(metrics, valItem) != null){
	                                            yVal = extractValue(metrics, valItem);
	                                            series.setTitle(valItem.getTitle());
	                                            gotY = true;
	                                        }
	                                    }
	                                }else{
	                                	if(rawMetrics != null){
	                                		if(extractValue(rawMetrics, valItem) != null){
	                                            yVal = extractValue(rawMetrics, valItem);
	                                            series.setTitle(valItem.getTitle());
	                                            gotY = true;
	                                        }
	                                	}
	                                }
	                            }
	                		}
	                	}else{
	                		yVal = seq;
	                		gotY = true;
	                	}
					}
					if(gotX && gotY){
						series.add(dateObject, yVal);
						displayedRows.add(row);
	    				seq++;
	    				break;
					}
    			}
		}
	     return series;
    }


	/**
	 * On a click AChartEngine reports the series and point near the touch, or null when nothing is
	 * close. The handler builds a message from the row at that point index in displayedRows, its
	 * series name, the value and the row's comment, and shows it in a CustomToast. It adds an
	 * image when the row's category holds an image URI.
	 */
	private void attachClickListener(){

		ListSession.getInstance().getChartView().setOnClickListener(new View.OnClickListener() {

				ChartBuilder parent = ChartBuilder.this;

	            @Override
	            public void onClick(View v) {
	            	SeriesSelection seriesSelection = ListSession.getInstance().getChartView().getCurrentSeriesAndPoint();
	            	ListSession.getInstance().getChartView().toRealPoint(0);

	              if (seriesSelection != null) {
	                // display information of the clicked point

              	    String seriesName = "";
              	    // In dual-axis charts series 0 is the selected item and series 1 the previous
              	    // item, matching the order buildDualAxisChart added them.
              	    if(parent.graphType == parent.graphTypeLine2y || parent.graphType == parent.graphTypeCubicLine2y){
              	    	if(seriesSelection.getSeriesIndex() == 0){
              	    		seriesName = ListSession.getInstance().getSelectedItem().getTitle();
              	    	}else if(seriesSelection.getSeriesIndex() == 1){
              	    		seriesName = ListSession.getInstance().getPreviousItem().getTitle();
              	    	}
              	    }else{
                    	seriesName = parent.getSeriesName(seriesSelection.getSeriesIndex());
              	    }
              	  // Assumes the point index equals the row's position in displayedRows, which
              	  // holds when the rows were appended in plotting order.
              	  ListItem row = displayedRows.get(seriesSelection.getPointIndex());
              	  // The platform line separator splits the toast into title, value and optional
              	  // comment lines.
              	  String message = row.getTitle() + System.getProperty("line.separator").toString();
              	  message += seriesName + " = " + seriesSelection.getValue() + System.getProperty("line.separator").toString();
              	  if(row.getComment() != null && !row.getComment().equals("")){
              		  message += System.getProperty("line.separator").toString() + row.getComment() +
              		  System.getProperty("line.separator").toString();
              	  }
              	  // Built on the application context so the toast does not depend on the chart
              	  // screen's context.
              	  CustomToast toast = CustomToast.makeToast(AppContextProvider.getAppContext(), message, Toast.LENGTH_LONG);
              	  toast.setListener(new CustomToast.ToastListener() {
					
					@Override
					public void onFailed(Toast toastShown) {
						Log.e("failed toast", "");
					}
				});
              	  //Add an image if the row has one set
              	  if(row.getCategory() != null && !row.getCategory().equals("")){
              		  LinearLayout toastLayout = (LinearLayout)toast.getView();
              		  toastLayout.setOrientation(LinearLayout.VERTICAL );
              		  if(toastLayout != null){
              			  ImageView imageView = new ImageView(parent.context);
              			  try {
              				  Uri catUri = Uri.parse(row.getCategory());
              				  // A failed load is printed and the image view is still added without
              				  // a bitmap.
              				  Bitmap bm = DialogUtils.loadBitmapFromUri(AppContextProvider.getAppContext(), catUri, 100, true);
							  imageView.setImageBitmap(bm);
						} catch (IOException e) {
							e.printStackTrace();
						}
              			  // The tag keeps the image's URI string on the view.
              			  imageView.setTag(row.getCategory());
              			  toastLayout.addView(imageView);
              		  }
              	  }
              	  toast.show();
	              }
	            }
	          });

	}

	/**
	 * Maps a series index to an item title following buildDataset's order. Index 0 is the selected
	 * item, and each later index takes the first present item from its position on in the order
	 * next, draft, pending, last. A Number pie names every slice after the default item. Unmatched
	 * cases return an empty string.
	 */
	private String getSeriesName(int index){
		String result = "";
		if(this.graphType == graphTypePieNumber){
			result = ListSession.getInstance().getDefaultItem().getTitle();
		}else if(index == 0){
			if(ListSession.getInstance().getSelectedItem() != null){
				result = ListSession.getInstance().getSelectedItem().getTitle();
			}
		}else if(index == 1){
			if(ListSession.getInstance().getNextItem() != null){
				result = ListSession.getInstance().getNextItem().getTitle();
			}else if(ListSession.getInstance().getDraftItem() != null){
				result = ListSession.getInstance().getDraftItem().getTitle();
			}else if(ListSession.getInstance().getPendingItem() != null){
				result = ListSession.getInstance().getPendingItem().getTitle();
			}else if(ListSession.getInstance().getLastItem() != null){
				result = ListSession.getInstance().getLastItem().getTitle();
			}
		}else if(index == 2){
			if(ListSession.getInstance().getDraftItem() != null){
				result = ListSession.getInstance().getDraftItem().getTitle();
			}else if(ListSession.getInstance().getPendingItem() != null){
				result = ListSession.getInstance().getPendingItem().getTitle();
			}else if(ListSession.getInstance().getLastItem() != null){
				result = ListSession.getInstance().getLastItem().getTitle();
			}
		}else if(index == 3){
			if(ListSession.getInstance().getPendingItem() != null){
				result = ListSession.getInstance().getPendingItem().getTitle();
			}else if(ListSession.getInstance().getLastItem() != null){
				result = ListSession.getInstance().getLastItem().getTitle();
			}
		}else if(index == 4){
			if(ListSession.getInstance().getLastItem() != null){
				result = ListSession.getInstance().getLastItem().getTitle();
			}
		}
		return result;
	}

	public String[] getLabels() {
		return labels;
	}

	/**
	 * The array is stored by reference; PieNumberFreq reads it when the chart is built.
	 */
	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	/**
	 * Zero leaves the renderer's own background in place.
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Drives the text and grid colours and the theme extra sent to the chart activity.
	 */
	public void setThemeOverride(int themeOverride) {
		this.themeOverride = themeOverride;
	}

	/**
	 * Black text for the MODE_FIRST theme, white for every other theme.
	 */
	private int getTextColor(){
		return themeOverride == ListEngineConfig.MODE_FIRST ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Sent to the chart activity as the EX_ICRESPTH extra.
	 */
	public void setIconResourcePath(String iconResourcePath) {
		this.iconResourcePath = iconResourcePath;
	}

	/**
	 * Sent to the chart activity as the EX_ICSTR extra.
	 */
	public void setIconText(String iconText){
		this.iconText = iconText;
	}


}
