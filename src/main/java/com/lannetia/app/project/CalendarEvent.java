/*
 * Models a named calendar event that recurs daily, weekly, monthly, yearly or on Easter Sunday,
 * and answers which dates it falls on. The event holds the recurrence settings. validateCalculator
 * lazily builds one RepeatsCalculator subclass chosen by mRepeats, and every setter except setName
 * drops that calculator and the cached toString text, so the next query rebuilds them from the
 * current settings. Queries such as getOccurrencesBetweenDates and match go through the
 * calculator. Its CachedOccurrences keeps a growing sorted set of found dates together with the
 * date span that set covers. Events also write themselves to, and read themselves from, an XML
 * element.
 */
package com.lannetia.app.project;

import com.lorrerel.Attributes;
import com.lorrerel.ObjectUtils;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;
import com.lannetia.app.FLRes;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalendarEvent implements Cloneable, XMLElementOutput, XMLElementInput, Comparable<CalendarEvent>
{
	/**
	 * Short date style in the default formatting locale; the single-day constructor uses it to
	 * turn the day's date into the event name.
	 */
	private static DateFormat exceptionDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));

	// repeats values :
	// editable types
	public static final int DAILY = 0;	// every n days from startDate
	public static final int WEEKLY = 1;	// specified days of every n weeks from startDate
	public static final int MONTHLY = 2;// specified days of every n months from startDate
	public static final int YEARLY = 3;	// specified days of every n years from startDate
	/**
	 * Highest value among the user-editable repeat types, so DAILY through YEARLY occupy 0..3
	 * while EASTER sits apart at 16.
	 */
	public static final int LAST_EDITABLE = 3;
	// non-editable types:
	public static final int EASTER = 16;// easter sunday of every year
	
	// ends values.
	public static final int NEVER = 0;	// no ends value.
	/**
	 * The ends kind decides what mEndsValue holds. The constructor and setEndsValue pick the kind
	 * from the value's runtime type rather than taking it separately.
	 */
	public static final int AFTER = 1;	// ends == Integer(numRepeats).
	public static final int ON = 2;		// ends == FLDate(lastDayForRepeats).
	// dayOfTheWeek values.
	public static final int SUNDAY = 0;
	/**
	 * Weekday numbers count from Sunday as zero, the same scale as FLDate.weekdayFromSunday() in
	 * the calculators and the default constructor.
	 */
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 3;
	public static final int THURSDAY = 4;
	public static final int FRIDAY = 5;
	public static final int SATURDAY = 6;
	// dayOfTheWeek masks, to be anded with the value of repeatFlags.
	public static final int SUNDAY_MASK = (1 << SUNDAY);
	/**
	 * Each weekday mask is one bit at that weekday's number, so a weekly event's flags can name
	 * several days; Monday plus Friday gives 2 | 32 = 34.
	 */
	public static final int MONDAY_MASK = (1 << MONDAY);
	public static final int TUESDAY_MASK = (1 << TUESDAY);
	public static final int WEDNESDAY_MASK = (1 << WEDNESDAY);
	public static final int THURSDAY_MASK = (1 << THURSDAY);
	public static final int FRIDAY_MASK = (1 << FRIDAY);
	public static final int SATURDAY_MASK = (1 << SATURDAY);
	/**
	 * Bits 0..6 together (value 127); repeatsMatch uses it to compare only the weekday part of two
	 * weekly events' flags.
	 */
	public static final int WEEKLY_MASK = (
		SUNDAY_MASK | MONDAY_MASK | TUESDAY_MASK | WEDNESDAY_MASK | 
		THURSDAY_MASK | FRIDAY_MASK | SATURDAY_MASK);

	// method values:
	public static final int DAY_OF_THE_MONTH = 7;
	public static final int DAY_OF_THE_WEEK = 8;
	public static final int FROM_END_OF_MONTH = 9;
	/**
	 * Monthly method bits sit at positions 7..9 (128, 256, 512) so they share mRepeatFlags with
	 * the weekday bits without overlap. Without DAY_OF_THE_MONTH the monthly calculator picks a
	 * weekday within a week of the month; FROM_END_OF_MONTH makes either form count back from the
	 * month's end.
	 */
	public static final int DAY_OF_THE_MONTH_MASK = (1 << DAY_OF_THE_MONTH);
	public static final int DAY_OF_THE_WEEK_MASK = (1 << DAY_OF_THE_WEEK);
	public static final int FROM_END_OF_MONTH_MASK = (1 << FROM_END_OF_MONTH);
	/**
	 * All three method bits (896); repeatsMatch compares monthly events on these bits alone.
	 */
	public static final int MONTHLY_MASK = (DAY_OF_THE_MONTH_MASK | DAY_OF_THE_WEEK_MASK | FROM_END_OF_MONTH_MASK);

	/**
	 * First occurrence and the anchor from which every repeat interval is measured.
	 */
	private FLDate mStartDate;
	private String mName;
	/**
	 * One of DAILY, WEEKLY, MONTHLY, YEARLY or EASTER; it selects the calculator class in
	 * validateCalculator.
	 */
	private int mRepeats;
	/**
	 * Interval in days, weeks, months or years depending on mRepeats. The calculators divide by
	 * it, so it must be at least one.
	 */
	private int mRepeatEvery;
	private int mEnds;
	/**
	 * Integer repeat count for AFTER, FLDate end date for ON, null for NEVER.
	 */
	private Object mEndsValue;
	/**
	 * Weekday bits for weekly events and method bits for monthly ones; the default constructor
	 * sets just the start date's weekday bit.
	 */
	private int mRepeatFlags;
	private RepeatsCalculator mCalculator;	// cache holding the calculator for the repeats type.
	private String mAsString;				// cache holding the string returned by toString().

	/**
	 * The event element carries name, start date, repeats, every and flags attributes, plus an
	 * optional ends child element that holds the end value.
	 */
	public static final String EVENT_TAG = "event";
	private static final String NAME_ATTR = "name";
	private static final String STARTDATE_ATTR = "startdate";
	private static final String REPEATS_ATTR = "repeats";
	private static final String EVERY_ATTR = "every";
	private static final String FLAGS_ATTR = "flags";
	private static final String VERBOSE_FLAGS_ATTR = "verboseflags";
	private static final String ENDS_TAG = "ends";

	/**
	 * Base for the per-type recurrence logic. The four editable subclasses route the public
	 * lookups through CachedOccurrences, which calls back calcNextOccurrence for the uncached
	 * arithmetic. Subclasses also cache their description and last occurrence. The owning event
	 * discards the whole calculator whenever a recurrence setter runs, and that is what keeps
	 * these caches in step with the event.
	 */
	private abstract static class RepeatsCalculator
	{
		protected static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));
		protected String mDescription;

		/**
		 * Returns the first occurrence on or after startOn. Once the series has ended it returns
		 * the last occurrence itself, which is earlier than startOn; callers test for that to
		 * detect the end.
		 */
		public abstract FLDate getNextOccurrence(FLDate startOn);
		public abstract FLDate getLastOccurrence();
		public abstract boolean match(FLDate date);
		public abstract boolean match(FLDate date, int period);	// true if the date lies period days before an occurrence
		public abstract String getDescription();

		/**
		 * Same contract as getNextOccurrence, but computed from the event's settings without
		 * consulting the cache.
		 */
		protected abstract FLDate calcNextOccurrence(FLDate startOn);

		/**
		 *	Holds a calculator's partial list of occurrences, used by match() and nextOccurrence().
		 */
		protected static class CachedOccurrences
		{
			/**
			 * Ascending by FLDate's natural order, so iterating yields the earliest occurrence
			 * first.
			 */
			public TreeSet<FLDate> mOccurrences;
			/**
			 * mEarliestDate and mLatestDate bound the span within which the set is taken to hold
			 * every occurrence. They start inverted (distant future, distant past) so the span is
			 * empty and the first lookup misses. mLatestDate becomes the distant future once the
			 * series is known to have ended.
			 */
			public FLDate mEarliestDate;
			public FLDate mLatestDate;
			private static Comparator<FLDate> mComparator = new Comparator<FLDate>() {
				@Override
				public int compare(FLDate o1, FLDate o2)	// reverse chronological order.
				{
					return o2.compareTo(o1);
				}
			};

			public CachedOccurrences()
			{
				mOccurrences = new TreeSet<FLDate>();
				mEarliestDate = FLDate.distantFuture();
				mLatestDate = FLDate.distantPast();
			}
			
			/**
			 * A date is an occurrence exactly when the next occurrence on or after it is that same
			 * date.
			 */
			public boolean match(RepeatsCalculator calculator, FLDate date)
			{
				return nextOccurrence(calculator, date).equals(date);
			}
			
			/**
			 * Answers whether date + period days is an occurrence. It scans the cached set when
			 * that target lies inside the cached span and otherwise falls back to a fresh
			 * nextOccurrence lookup on the target.
			 */
			public boolean match(RepeatsCalculator calculator, FLDate date, int period)
			{
				boolean rc;
				if (period == 0)
					rc = nextOccurrence(calculator, date).equals(date);
				else
				{
					rc = false;
					// daysUntilDate(mLatestDate) >= period means the target is not after the
					// latest cached date, and the second test means it is not before the earliest.
					// With a span of Feb 20..Mar 10, date Mar 1 and period 3, the target Mar 4
					// passes both tests.
					if ((date.daysUntilDate(mLatestDate) >= period) && (date.daysUntilDate(mEarliestDate) <= period))
					{
						// this date is inside our cached search space, let's traverse
						for (FLDate d : mOccurrences)
						{
							if (date.daysUntilDate(d) == period)
							{
								rc = true;
								break;
							}
						}
					}
					if (!rc)
					{
						// not found in the cache, so perform a new search on date + period.
						FLDate dateForMatch = date.addDays(period);
						rc = nextOccurrence(calculator, dateForMatch).equals(dateForMatch);
					}
				}
				return rc;
			}
			
			/**
			 * Three paths. A start inside the cached span takes the first cached date not before
			 * it. An empty cache seeds the span. A start before the span computes afresh.
			 * Otherwise the code walks forward from the span's end, adding each occurrence found.
			 */
			public FLDate nextOccurrence(RepeatsCalculator calculator, FLDate startOn)
			{
				FLDate rc = null;
				boolean found = false;
				// Iteration is ascending, so the first cached date on or after startOn is the
				// answer; if none qualifies, the code falls through to the search below.
				if (startOn.isLaterThanOrEqualToDate(mEarliestDate) && startOn.isEarlierThanOrEqualToDate(mLatestDate))
				{
					// this date is inside our cached search space, look for a cached occurrence
					for (FLDate d : mOccurrences)
					{
						if (startOn.isEarlierThanOrEqualToDate(d))
						{
							rc = d;
							found = true;
							break;
						}
					}
				}
				if (!found)
				{
					// the date was outside of our cached search space, so perform new search on startOn.
					if (mOccurrences.size() == 0)
					{
						// empty cache: start the search space at this occurrence
						rc = calculator.calcNextOccurrence(startOn);
						mOccurrences.add(rc);
						if (rc.isEarlierThanDate(startOn))
						{
							mEarliestDate = rc;
							mLatestDate = FLDate.distantFuture();
						}
						else
						{
							mEarliestDate = startOn;
							mLatestDate = rc;
						}
					}
					else if (startOn.isEarlierThanDate(mEarliestDate))
					{
						// earlier date than before
						rc = calculator.calcNextOccurrence(startOn);
						assert(rc.isLaterThanOrEqualToDate(startOn));
						// cache the occurrences up to the earliest cached date
						FLDate next = rc;
						// Adds each occurrence from rc up to but not including the old earliest
						// date, stepping one day past each found date so the next call cannot
						// return the same date.
						while (next.isEarlierThanDate(mEarliestDate))
						{
							mOccurrences.add(next);
							next = calculator.calcNextOccurrence(next.addDays(1));
						}
					}
					else
					{
						// later cached search space, just start at the end of our cache
						FLDate prevOccurrence = mLatestDate;
						// Weekly Mondays with the cache ending Jan 13 and startOn Jan 25: adds Jan
						// 20 and continues, then adds Jan 27 and stops, returning Jan 27 with
						// mLatestDate now Jan 27.
						for (;;)
						{
							rc = calculator.calcNextOccurrence(prevOccurrence.addDays(1));
							// A result not after the previous date means calcNextOccurrence has
							// hit the series' last occurrence, so the whole future is marked as
							// covered and the loop ends.
							if (rc.isEarlierThanOrEqualToDate(prevOccurrence))
							{
								mLatestDate = FLDate.distantFuture();
								break;
							}
							else
							{
								mOccurrences.add(rc);
								mLatestDate = rc;
								// we've gone past the requested startOn date, stop the search
								if (rc.isLaterThanOrEqualToDate(startOn))
									break;
								prevOccurrence = rc;
							}
						}
						// when there are no further occurrences, rc may be earlier than startOn.
					}
				}
				return rc;
			}
		}
	}
	
	/**
	 * Occurrences fall on the start date plus whole multiples of repeatEvery days, up to the last
	 * occurrence.
	 */
	private static class RepeatsDailyCalculator extends RepeatsCalculator
	{
		private CalendarEvent mEvent;
		private CachedOccurrences mOccurrences;
		private FLDate mLastOccurrence;	// cached value

		public RepeatsDailyCalculator(CalendarEvent event)
		{
			mEvent = event;
			mOccurrences = new CachedOccurrences();
		}

		@Override
		public FLDate getNextOccurrence(FLDate startOn)
		{
			return mOccurrences.nextOccurrence(this, startOn);
		}

		@Override
		public boolean match(FLDate date)
		{
			return mOccurrences.match(this, date);
		}

		@Override
		public boolean match(FLDate date, int period)
		{
			return mOccurrences.match(this, date, period);
		}

		/**
		 * Up to the last occurrence the date is computed arithmetically; beyond it the last
		 * occurrence is returned, which is how CachedOccurrences and getOccurrencesBetweenDates
		 * see that the series has ended.
		 */
		@Override
		protected FLDate calcNextOccurrence(FLDate startOn)
		{
			FLDate rc;

			FLDate d = mEvent.getStartDate();
			FLDate lastDate = getLastOccurrence();
			if (startOn.isEarlierThanOrEqualToDate(lastDate))
				rc = nextDailyOccurrenceAfterOrOnDate(d, startOn, mEvent.getRepeatEvery());
			else
				rc = lastDate;

			return rc;
		}

		/**
		 * Computed once per calculator. For AFTER, the count is the number of repeats after the
		 * first: every 2 days from Jan 1 with a count of 3 ends on Jan 7 (Jan 1, 3, 5, 7), and a
		 * count of 0 makes a single-day event. For ON, it is the last occurrence on or before the
		 * end date.
		 */
		@Override
		public FLDate getLastOccurrence()
		{
			if (mLastOccurrence == null)
			{
				switch (mEvent.getEnds())
				{
					case NEVER:
						mLastOccurrence = FLDate.distantFuture();
						break;
					case AFTER:
						mLastOccurrence = mEvent.getStartDate().addDays(mEvent.getRepeatEvery() * ((Integer)mEvent.getEndsValue()).intValue());
						break;
					case ON:
						mLastOccurrence = nextDailyOccurrenceBeforeDate(mEvent.getStartDate(), (FLDate)mEvent.getEndsValue(), mEvent.getRepeatEvery());
						break;
				}
			}

			return mLastOccurrence;
		}

		@Override
		public String getDescription()
		{
			if (mDescription == null)
			{
				FLDate startDate;
				int repeatEvery;
				int ends;
				StringBuffer description;

				description = new StringBuffer();
				startDate = mEvent.getStartDate();
				ends = mEvent.getEnds();

				// A zero AFTER count marks a single-day event, such as one built by the single-day
				// constructor, so only that date is shown.
				if ((ends == AFTER) && (0 == ((Integer)(mEvent.getEndsValue())).intValue()))
				{
					// print only the event date
					String dateString = dateFormat.format(startDate.date());
					description.append(dateString);
				}
				else
				{
					repeatEvery = mEvent.getRepeatEvery();

					// Chooses the plural resource text for intervals over one day and the singular
					// text otherwise.
					if (repeatEvery > 1)
						description.append(FLRes.r.get("fl.every.0.days", Integer.toString(repeatEvery)));
					else
						description.append(FLRes.r.get("fl.every.day"));

					description.append(",");
					String startDateString = dateFormat.format(startDate.date());
					description.append(FLRes.r.get("fl.from.0", startDateString));
					if (ends != NEVER)
					{
						description.append(", ");
						FLDate lastDate = getLastOccurrence();
						String lastDateString = dateFormat.format(lastDate.date());
						description.append(FLRes.r.get("fl.until.0", lastDateString));
					}
				}

				mDescription = description.toString();
			}

			return mDescription;
		}

		/**
		 * Last occurrence on or before d. The index is estimated as days/repeatEvery, backed off
		 * by one and clamped to zero, and at most four candidates are then tried. Start Jan 1,
		 * every 3 days, d Jan 12: 11/3 = 3, back to 2; Jan 7 and Jan 10 pass, Jan 13 is later, so
		 * the result is Jan 10. When d is before the start, the start date is returned.
		 */
		static FLDate nextDailyOccurrenceBeforeDate(FLDate startDate, FLDate d, int repeatEvery)
		{
			// for reasonable repeatEvery values, no more than 2 or 3 tries should be necessary.
			int dayIndex = startDate.daysUntilDate(d) / repeatEvery;
			if (dayIndex > 0)
				dayIndex--;
			if (dayIndex < 0)
				dayIndex = 0;

			FLDate rc;
			rc = startDate;
			for (int i = dayIndex; i < (dayIndex + 4); i++)
			{
				FLDate testDate = startDate.addDays(i * repeatEvery);
				if (testDate.isLaterThanDate(d))
					break;
				else
					rc = testDate;
			}

			return rc;
		}
		/**
		 * First occurrence on or after d, using the same backed-off estimate. Start Jan 1, every 3
		 * days, d Jan 12: the candidates are Jan 7, Jan 10 and then Jan 13, which is returned. A d
		 * before the start yields the start date.
		 */
		static FLDate nextDailyOccurrenceAfterOrOnDate(FLDate startDate, FLDate d, int repeatEvery)
		{
			// for reasonable repeatEvery values, no more than 2 or 3 tries should be necessary.
			int dayIndex = startDate.daysUntilDate(d) / repeatEvery;
			if (dayIndex > 0)
				dayIndex--;
			if (dayIndex < 0)
				dayIndex = 0;

			FLDate rc;
			rc = startDate;
			for (int i = dayIndex; i < (dayIndex + 4); i++)
			{
				rc = startDate.addDays(i * repeatEvery);
				if (rc.isLaterThanOrEqualToDate(d))
					break;
			}

			return rc;
		}

	}

	/**
	 * Occurrences are the flagged weekdays inside each 7-day block that begins at the start date
	 * plus k * 7 * repeatEvery days. Blocks begin on the start date's own weekday, not on Sunday.
	 */
	private static class RepeatsWeeklyCalculator extends RepeatsCalculator
	{
		private CalendarEvent mEvent;
		private CachedOccurrences mOccurrences;
		private FLDate mLastOccurrence;	// cached value

		public RepeatsWeeklyCalculator(CalendarEvent event)
		{
			mEvent = event;
			mOccurrences = new CachedOccurrences();
		}

		@Override
		public FLDate getNextOccurrence(FLDate startOn)
		{
			return mOccurrences.nextOccurrence(this, startOn);
		}

		@Override
		public boolean match(FLDate date)
		{
			return mOccurrences.match(this, date);
		}

		@Override
		public boolean match(FLDate date, int period)
		{
			return mOccurrences.match(this, date, period);
		}

		@Override
		protected FLDate calcNextOccurrence(FLDate startOn)
		{
			FLDate rc;

			FLDate d = mEvent.getStartDate();
			FLDate lastDate = getLastOccurrence();
			if (startOn.isEarlierThanOrEqualToDate(lastDate))
				rc = nextWeeklyOccurrenceAfterOrOnDate(d, startOn, mEvent.getRepeatEvery(), mEvent.getRepeatFlags());
			else
				rc = lastDate;

			return rc;
		}

		@Override
		public FLDate getLastOccurrence()
		{
			if (mLastOccurrence == null)
			{
				switch (mEvent.getEnds())
				{
				case NEVER:
						mLastOccurrence = FLDate.distantFuture();
						break;
				case AFTER:
					// Moves to the block the final repeat falls in, then scans its 7 days from
					// that block's first weekday. daysAdded keeps being overwritten, so it ends as
					// the offset of the last flagged day. Start Monday Jan 6 with Mon|Wed flags,
					// weekly, count 2: d is Monday Jan 20, flagged offsets are 0 and 2, and the
					// result is Jan 22. With no flags the result is d itself.
					FLDate d = mEvent.getStartDate().addDays(7 * mEvent.getRepeatEvery() * ((Integer)mEvent.getEndsValue()).intValue());
					int firstDay = d.weekdayFromSunday();
					int repeatFlags = mEvent.getRepeatFlags();
					int daysAdded = 0;
					for (int i = 0 ; i < 7; i++)
					{
						int index = (firstDay + i) % 7;
						if ((repeatFlags & (1 << (((firstDay + i) % 7)))) != 0)
						{
							daysAdded = i;
						}
					}
					mLastOccurrence = d.addDays(daysAdded);
					break;
				case ON:
					mLastOccurrence = nextWeeklyOccurrenceBeforeDate(mEvent.getStartDate(), (FLDate)mEvent.getEndsValue(), mEvent.getRepeatEvery(), mEvent.getRepeatFlags());
					break;
				}
			}

			return mLastOccurrence;
		}

		@Override
		public String getDescription()
		{
			if (mDescription == null)
			{
				FLDate startDate;
				int repeatEvery;
				int repeatFlags;
				int ends;
				StringBuffer description;
				int weekdaysInWeek = 0;

				description = new StringBuffer();
				startDate = mEvent.getStartDate();
				ends = mEvent.getEnds();

				if ((ends == AFTER) && (0 == ((Integer)(mEvent.getEndsValue())).intValue()))
				{
					// print only the event date
					String dateString = dateFormat.format(startDate.date());
					description.append(dateString);
				}
				else
				{
					repeatEvery = mEvent.getRepeatEvery();
					repeatFlags = mEvent.getRepeatFlags();

					// Counts the selected weekdays first, because the separator style depends on
					// the total.
					for (int i = 0; i < 7; i++)
					{
						if ((repeatFlags & (1 << (i))) != 0)
							weekdaysInWeek++;
					}

					// list the selected weekdays
					SimpleDateFormat weekdayFormat;
					if (weekdaysInWeek > 3)
						weekdayFormat = new SimpleDateFormat("EE");
					else
						weekdayFormat = new SimpleDateFormat("EEE");
					int weekdaysPrinted = 0;
					for (int i = 0; i < 7; i++)
					{
						if ((repeatFlags & (1 << (i))) != 0)
						{
							// More than three days are joined with slashes; otherwise commas, with
							// an ampersand before the last, as in Mon, Wed & Fri.
							if (weekdaysPrinted > 0)
							{
								if (weekdaysInWeek > 3)
									description.append("/");
								else
								{
									if (weekdaysPrinted < (weekdaysInWeek - 1))
										description.append(", ");
									else
										description.append(" & ");
								}
							}
							String dayOfWeekKey = "fl.dayofweek.abbr2.";	// both branches use the same key.
							if (weekdaysInWeek > 3)
								dayOfWeekKey = "fl.dayofweek.abbr2.";
							else
								dayOfWeekKey = "fl.dayofweek.abbr2.";
							String weekdayString = FLRes.r.get(dayOfWeekKey + Integer.toString(i));
							description.append(weekdayString);
							weekdaysPrinted++;
						}
					}
					// print number of weeks to pass
					if (repeatEvery > 1)
					{
						description.append(", ");
						description.append(FLRes.r.get("fl.every.0.weeks", Integer.toString(repeatEvery)));
					}
					if (ends != NEVER)
					{
						description.append(", ");
						FLDate lastDate = getLastOccurrence();
						// The ends text gives only the year of the last occurrence, whereas the
						// daily form prints the full date.
						String lastDateString = Integer.toString(lastDate.year());
						description.append(FLRes.r.get("fl.until.0", lastDateString));
					}
				}

				mDescription = description.toString();
			}

			return mDescription;
		}

		/**
		 * Finds the last occurrence on or before date d.
		 */
		static FLDate nextWeeklyOccurrenceBeforeDate(FLDate startDate, FLDate d, int repeatEvery, int repeatFlags)
		{
			// Estimates the block index from days / (7 * repeatEvery), then backs off one block.
			// Start Monday Jan 6 with Mon|Thu, weekly, d Sunday Jan 19: 13/7 = 1, back to 0. Block
			// 0 gives Jan 6 and Jan 9; block 1 gives Jan 13 and Jan 16; block 2's Jan 20 is later,
			// so Jan 16 is returned.
			int dayIndex = startDate.daysUntilDate(d) / (7 * repeatEvery);
			if (dayIndex > 0)
				dayIndex--;
			if (dayIndex < 0)
				dayIndex = 0;

			boolean found;
			FLDate rc;
			rc = startDate;
			FLDate testDate;
			int addDays;
			FLDate weekStartDate;	// start of a particular week.
			int firstDayOfWeekOnCalendar = startDate.weekdayFromSunday();
			for (int i = dayIndex; i < (dayIndex + 4); i++)
			{
				weekStartDate = startDate.addDays(i * 7 * repeatEvery);	// start of week
				testDate = null;
				addDays = 0;
				found = false;
				while (!found && (addDays < 7))
				{
					// Tests the block's days in order from its first weekday. testDate remembers
					// the latest flagged day not after d, and the first flagged day after d ends
					// both loops.
					if ((repeatFlags & (1 << (((firstDayOfWeekOnCalendar + addDays) % 7)))) != 0)
					{
						// we found an occurrence in this week.  now test whether it's later than d.
						FLDate candidate = weekStartDate.addDays(addDays);
						found = (candidate.isLaterThanDate(d));
						if (!found)
							testDate = candidate;
					}
					addDays++;
				}
				if (testDate != null)
					rc = testDate;	// this testDate is not later than d.
				if (found)
					break;	// a flagged day in this week is later than d.
			}

			return rc;
		}
		/**
		 * Finds the next occurrence on or after date d.
		 */
		static FLDate nextWeeklyOccurrenceAfterOrOnDate(FLDate startDate, FLDate d, int repeatEvery, int repeatFlags)
		{
			// Start Monday Jan 6 with Mon|Thu, d Wednesday Jan 15: 9/7 = 1, back to 0. Block 0's
			// Jan 6 and Jan 9 are before d; block 1's Jan 13 is before d and Jan 16 is on or after
			// it, so Jan 16 is returned. With no flags set, the start date comes back unchanged.
			int dayIndex = startDate.daysUntilDate(d) / (7 * repeatEvery);
			if (dayIndex > 0)
				dayIndex--;
			if (dayIndex < 0)
				dayIndex = 0;

			boolean found;
			FLDate rc;
			rc = startDate;
			FLDate weekStartDate;	// start of a particular week.
			int firstDayOfWeekOnCalendar = startDate.weekdayFromSunday();
			for (int i = dayIndex; i < (dayIndex + 4); i++)
			{
				weekStartDate = startDate.addDays(i * 7 * repeatEvery);	// start of week
				found = false;
				for (int j = 0; ((j < 7) && (found == false)); j++)
				{
					if ((repeatFlags & (1 << (((firstDayOfWeekOnCalendar + j) % 7)))) != 0)
					{
						// we found an occurrence in this week.  now test whether it's on or after d.
						rc = weekStartDate.addDays(j);
						found = (rc.isLaterThanOrEqualToDate(d));
					}
				}
				if (found)
					break;	// this rc is on or after d.
			}

			return rc;
		}
	}

	/**
	 * Occurrences fall every repeatEvery months, either on a fixed day number or on a fixed
	 * weekday in a given week of the month. Either form can count from the month's start or from
	 * its end, according to the method bits in the flags.
	 */
	private static class RepeatsMonthlyCalculator extends RepeatsCalculator
	{
		private CalendarEvent mEvent;
		private CachedOccurrences mOccurrences;
		private FLDate mLastOccurrence;	// cached value

		public RepeatsMonthlyCalculator(CalendarEvent event)
		{
			mEvent = event;
			mOccurrences = new CachedOccurrences();
		}


		@Override
		public FLDate getNextOccurrence(FLDate startOn)
		{
			return mOccurrences.nextOccurrence(this, startOn);
		}

		@Override
		public boolean match(FLDate date)
		{
			return mOccurrences.match(this, date);
		}

		@Override
		public boolean match(FLDate date, int period)
		{
			return mOccurrences.match(this, date, period);
		}

		@Override
		protected FLDate calcNextOccurrence(FLDate startOn)
		{
			FLDate rc;

			FLDate d = mEvent.getStartDate();
			FLDate lastDate = getLastOccurrence();
			if (startOn.isEarlierThanOrEqualToDate(lastDate))
				rc = nextMonthlyOccurrenceAfterOrOnDate(d, startOn, mEvent.getRepeatEvery(), mEvent.getRepeatFlags());
			else
				rc = lastDate;

			return rc;
		}

		@Override
		public FLDate getLastOccurrence()
		{
			if (mLastOccurrence == null)
			{
				int repeatFlags = mEvent.getRepeatFlags();

				switch (mEvent.getEnds())
				{
				case NEVER:
						mLastOccurrence = FLDate.distantFuture();
						break;
				case AFTER:
					// Day-number mode. Counting from the end turns the start day into zero or a
					// negative offset: Jan 30 becomes 30 - 31 = -1, meaning the day before the
					// month's last day. calcDayInMonth then applies that offset in the final
					// month.
					if ((repeatFlags & DAY_OF_THE_MONTH_MASK) != 0)
					{
						FLDate startDate = mEvent.getStartDate();
						int day = startDate.day();
						if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
							day = day - daysInMonth(startDate);

						mLastOccurrence = calcDayInMonth(startDate, mEvent.getRepeatEvery() * ((Integer)(mEvent.getEndsValue())).intValue(), day, repeatFlags);
					}
					else
					{
						// compute the week to use, and then find the weekday in that week
						// of the last month.
						FLDate startDate = mEvent.getStartDate();
						int weekIndex;
						// Integer division truncates toward zero, so counting from the end gives 0
						// for the last seven days (Jan 27: -4/7 = 0) and -1 for the seven before
						// them (Jan 20: -11/7 = -1). Counting from the start gives 0 for days 1 to
						// 7, 1 for days 8 to 14, and so on.
						if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
							weekIndex = (startDate.day() - daysInMonth(startDate))/7;
						else
							weekIndex = (startDate.day() - 1)/7;

						mLastOccurrence = calcDayInWeek(startDate, mEvent.getRepeatEvery() * ((Integer)(mEvent.getEndsValue())).intValue(), weekIndex, repeatFlags);
					}
					break;
				case ON:
					mLastOccurrence = nextMonthlyOccurrenceBeforeDate(mEvent.getStartDate(), (FLDate)mEvent.getEndsValue(), mEvent.getRepeatEvery(), mEvent.getRepeatFlags());
					break;
				}
			}

			return mLastOccurrence;
		}

		@Override
		public String getDescription()
		{
			if (mDescription == null)
			{
				FLDate startDate;
				String key;

				StringBuffer description = new StringBuffer();
				startDate = mEvent.getStartDate();
				int ends = mEvent.getEnds();
				
				if ((ends == AFTER) && (0 == ((Integer)(mEvent.getEndsValue())).intValue()))
				{
					// print only the event date
					String dateString = dateFormat.format(startDate.date());
					description.append(dateString);
				}
				else
				{

					int repeatEvery = mEvent.getRepeatEvery();
					// True if the event always falls in the same month of the year,
					// in which case the month is printed.
					boolean repeatsInOneMonth = ((repeatEvery % 12) == 0);
					int weekIndex;
					if ((mEvent.getRepeatFlags() & DAY_OF_THE_MONTH_MASK) != 0)
					{
						if (repeatsInOneMonth)
						{
							SimpleDateFormat format;
							format = new SimpleDateFormat("MMM");
							if ((mEvent.getRepeatFlags() & FROM_END_OF_MONTH_MASK) != 0)
								description.append(FLRes.r.get("fl.day.0.from.end.of.1", Integer.toString(
										daysInMonth(startDate) - startDate.day() + 1), format.format(startDate.date())));
							else
								description.append(FLRes.r.get("fl.day.0.of.1", Integer.toString(startDate.day()), format.format(startDate.date())));
						}
						else
						{
							// if !repeatsInOneMonth
							if ((mEvent.getRepeatFlags() & FROM_END_OF_MONTH_MASK) != 0)
								description.append(FLRes.r.get("fl.day.0.from.end.of.month", Integer.toString(
										daysInMonth(startDate) - startDate.day() + 1)));
							else
								description.append(FLRes.r.get("fl.day.0.of.month", Integer.toString(startDate.day())));
						}
					}
					else
					{
						SimpleDateFormat format;
						format = new SimpleDateFormat("EEE");

							if ((mEvent.getRepeatFlags() & FROM_END_OF_MONTH_MASK) != 0)
							{
								// This ordinal is non-negative: Jan 27 gives 5/7 = 0 and Jan 20
								// gives 12/7 = 1. It picks the resource key for that week counted
								// from the month's end.
								weekIndex = (daysInMonth(startDate) - startDate.day() + 1)/7;
								key = "fl.ordinal.week.last.";
							}
							else
							{
								weekIndex = (startDate.day() - 1)/7;
								key = "fl.ordinal.week.";
							}
							if (repeatsInOneMonth)
							{
								SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
								description.append(FLRes.r.get("fl.monthly.0.1.of.2", FLRes.r.get(key + Integer.toString(weekIndex)), format.format(startDate.date()), monthFormat.format(startDate.date())));
							}
							else
								description.append(FLRes.r.get("fl.monthly.0.1", FLRes.r.get(key + Integer.toString(weekIndex)), format.format(startDate.date())));
					}
					if (repeatEvery > 1)
					{
						description.append(", ");
						// Year wording is used only for multiples of 12 above 12: 24 prints as
						// every 2 years, while 12 still prints as every 12 months.
						if (repeatsInOneMonth && (repeatEvery > 12))
							description.append(FLRes.r.get("fl.every.0.years", Integer.toString(repeatEvery/12)));
						else
							description.append(FLRes.r.get("fl.every.0.months", Integer.toString(repeatEvery)));
					}
					if (ends != NEVER)
					{
						description.append(", ");
						FLDate lastDate = getLastOccurrence();
						String lastDateString = Integer.toString(lastDate.year());
						description.append(FLRes.r.get("fl.until.0", lastDateString));

					}
				}
				mDescription = description.toString();
			}

			return mDescription;
		}


		/**
		 * Adds repeatInvocations to the start's zero-based month and carries into the year:
		 * November (10) plus 3 is 13, which becomes February of the next year. From-end offsets
		 * are added to the new month's length: -1 in a 29-day February gives day 28, and results
		 * at or below zero become day 1. Plain day numbers past the month's end become its last
		 * day.
		 */
		static FLDate calcDayInMonth(FLDate startDate, int repeatInvocations, int dayIndex, int repeatFlags)
		{
			FLDate rc;
			int startMonth = startDate.month();
			int newMonth = startMonth + repeatInvocations;
			int yearsAdded = (newMonth/12);
			rc = new FLDate(startDate.year() + yearsAdded, newMonth - (yearsAdded * 12), 1);
			int daysInNewMonth = daysInMonth(rc);
			int dayOffset = dayIndex;
			if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
			{
				dayOffset = dayIndex + daysInNewMonth;
				if  (dayOffset <= 0)
				{
					// counted back past the start of the month, use its first day.
					dayOffset = 1;
				}
			}
			else
			{
				if (dayOffset > daysInNewMonth)
				{
					// e.g. if the day index was 31, and daysInNewMonth was 28,
					// the dayOffset would be =31.  but we expect the dayOffset to
					// be 28, (the last day of the month).
					dayOffset = daysInNewMonth;
				}
			}

			return rc.addDays(dayOffset - 1);
		}

		/**
		 * Finds the start date's weekday in the target month, steps from the month's first day to
		 * its first matching weekday, then adds whole weeks. Start on a Tuesday, weekIndex 2,
		 * target March 2024 (starts Friday, 5): (2 - 5 + 7) % 7 = 4, plus 14 plus 1 gives day 19,
		 * the third Tuesday.
		 */
		static FLDate calcDayInWeek(FLDate startDate, int repeatInvocations, int weekIndex, int repeatFlags)
		{
			FLDate rc;
			int startMonth = startDate.month();
			int newMonth = startMonth + repeatInvocations;
			int yearsAdded = (newMonth/12);
			int dayInWeek = startDate.weekdayFromSunday();
			rc = new FLDate(startDate.year() + yearsAdded, newMonth - (yearsAdded * 12), 1);
			int daysInNewMonth = daysInMonth(rc);
			int dayOffset;	// 1-based day of the new month.
			if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
			{
				// count back from the end of the month; weekIndex is zero or negative here.
				dayOffset = (daysInNewMonth) +
						(dayInWeek - ((rc.weekdayFromSunday() + daysInNewMonth) % 7) + 7) % 7 +
							(7 * weekIndex) - 6;
				if (dayOffset < 1)
				{
					// keep the day inside the month.
					dayOffset += 7;
				}
			}
			else
			{

				dayOffset =
					(dayInWeek - rc.weekdayFromSunday() + 7) % 7 +
					(weekIndex * 7) + 1;

				if (dayOffset > daysInNewMonth)
				{
					// past the end of the month, use the same weekday one week earlier.
					dayOffset = dayOffset - 7;
				}
			}

			return rc.addDays(dayOffset - 1);
		}

		/**
		 * Last occurrence on or before d. The month index is estimated from whole-month
		 * differences, backed off by one, and up to four candidates are tried. Start Jan 31 2024,
		 * monthly by day number, d Apr 15: 3 is backed off to 2; Mar 31 qualifies and Apr 30 is
		 * later, so Mar 31 is returned.
		 */
		static FLDate nextMonthlyOccurrenceBeforeDate(FLDate startDate, FLDate d, int repeatEvery, int repeatFlags)
		{
			// start at least one repeat before d, then iterate up to 3 more times to find the last date
			int monthIndex = (d.year() * 12 + d.month() - (startDate.year() * 12 + startDate.month()));
			monthIndex = monthIndex / repeatEvery;
			if (monthIndex > 0)
			   monthIndex--;
			if (monthIndex < 0)
				monthIndex = 0;

			FLDate rc;
			rc = startDate;
			FLDate testDate;
			if ((repeatFlags & DAY_OF_THE_MONTH_MASK) != 0)
			{
				int dayIndex = startDate.day();
				if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
					dayIndex = dayIndex - daysInMonth(startDate);

				for (int i = monthIndex; i < (monthIndex + 4); i++)
				{
					testDate = calcDayInMonth(startDate, i * repeatEvery, dayIndex, repeatFlags);
					if (testDate.isLaterThanDate(d))
						break;
					else
						rc = testDate;
				}
			}
			else
			{
				// In weekday mode this index is a week ordinal, not a day number, and is computed
				// as in getLastOccurrence.
				int dayIndex;
				if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
					dayIndex = (startDate.day() - daysInMonth(startDate))/7;
				else
					dayIndex = (startDate.day() - 1)/7;

				for (int i = monthIndex; i < (monthIndex + 4); i++)
				{
					testDate = calcDayInWeek(startDate, i * repeatEvery, dayIndex, repeatFlags);
					if (testDate.isLaterThanDate(d))
						break;
					else
						rc = testDate;
				}
			}

			return rc;
		}
		/**
		 * First occurrence on or after d. Start Jan 31 2024, monthly by day number, d Feb 10: the
		 * difference of 1 backs off to 0; Jan 31 is before d, and February's clamped day 29 is
		 * returned.
		 */
		static FLDate nextMonthlyOccurrenceAfterOrOnDate(FLDate startDate, FLDate d, int repeatEvery, int repeatFlags)
		{
			// start at least one repeat before d, then iterate up to 3 more times to find the next date
			int monthIndex = (d.year() * 12 + d.month() - (startDate.year() * 12 + startDate.month()));
			monthIndex = monthIndex / repeatEvery;
			if (monthIndex > 0)
			   monthIndex--;
			if (monthIndex < 0)
				monthIndex = 0;

			FLDate rc;
			rc = startDate;
			if ((repeatFlags & DAY_OF_THE_MONTH_MASK) != 0)
			{
				int dayIndex = startDate.day();
				if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
					dayIndex = dayIndex - daysInMonth(startDate);

				for (int i = monthIndex; i < (monthIndex + 4); i++)
				{
					rc = calcDayInMonth(startDate, i * repeatEvery, dayIndex, repeatFlags);
					if (rc.isLaterThanOrEqualToDate(d))
						break;
				}
			}
			else
			{
				int dayIndex;
				if ((repeatFlags & FROM_END_OF_MONTH_MASK) != 0)
					dayIndex = (startDate.day() - daysInMonth(startDate))/7;
				else
					dayIndex = (startDate.day() - 1)/7;

				for (int i = monthIndex; i < (monthIndex + 4); i++)
				{
					rc = calcDayInWeek(startDate, i * repeatEvery, dayIndex, repeatFlags);
					if (rc.isLaterThanOrEqualToDate(d))
						break;
				}
			}

			return rc;
		}
	}

	/**
	 * Occurrences share the start date's month and day, every repeatEvery years.
	 */
	private static class RepeatsYearlyCalculator extends RepeatsCalculator
	{
		private CalendarEvent mEvent;
		private CachedOccurrences mOccurrences;
		private FLDate mLastOccurrence;	// cached value

		public RepeatsYearlyCalculator(CalendarEvent event)
		{
			mEvent = event;
			mOccurrences = new CachedOccurrences();
		}

		@Override
		public FLDate getNextOccurrence(FLDate startOn)
		{
			return mOccurrences.nextOccurrence(this, startOn);
		}

		@Override
		public boolean match(FLDate date)
		{
			return mOccurrences.match(this, date);
		}

		@Override
		public boolean match(FLDate date, int period)
		{
			return mOccurrences.match(this, date, period);
		}

		@Override
		protected FLDate calcNextOccurrence(FLDate startOn)
		{
			FLDate rc;

			FLDate d = mEvent.getStartDate();
			FLDate lastDate = getLastOccurrence();
			if (startOn.isEarlierThanOrEqualToDate(lastDate))
				rc = nextYearlyOccurrenceAfterOrOnDate(d, startOn, mEvent.getRepeatEvery());
			else
				rc = lastDate;

			return rc;
		}

		@Override
		public FLDate getLastOccurrence()
		{
			if (mLastOccurrence == null)
			{
				switch (mEvent.getEnds())
				{
				case NEVER:
						mLastOccurrence = FLDate.distantFuture();
						break;
				case AFTER:
					FLDate startDate = mEvent.getStartDate();
					int repeatInvocations = mEvent.getRepeatEvery() * ((Integer)mEvent.getEndsValue()).intValue();

					// The final repeat is the start's month and day, repeatEvery * count years
					// later.
					mLastOccurrence = new FLDate(startDate.year() + repeatInvocations, startDate.month(), startDate.day());
					break;
				case ON:
					mLastOccurrence = nextYearlyOccurrenceBeforeDate(mEvent.getStartDate(), (FLDate)mEvent.getEndsValue(), mEvent.getRepeatEvery());
					break;
				}
			}

			return mLastOccurrence;
		}

		@Override
		public String getDescription()
		{
			if (mDescription == null)
			{
				FLDate startDate;

				StringBuffer description = new StringBuffer();
				startDate = mEvent.getStartDate();

				if ((mEvent.getEnds() == AFTER) && (0 == ((Integer)(mEvent.getEndsValue())).intValue()))
				{
					// print only the event date
					String dateString = dateFormat.format(startDate.date());
					description.append(dateString);
				}
				else
				{
					SimpleDateFormat format;
					// Month and day only, because the year changes with each occurrence.
					format = new SimpleDateFormat("MMM d");
					description.append(format.format(startDate.date()));
					if (mEvent.getRepeatEvery() > 1)
					{
						description.append(", ");
						description.append(FLRes.r.get("fl.every.0.years", Integer.toString(mEvent.getRepeatEvery())));
					}
					if (mEvent.getEnds() != NEVER)
					{
						description.append(", ");
						FLDate lastDate = getLastOccurrence();
						String lastDateString = Integer.toString(lastDate.year());
						description.append(FLRes.r.get("fl.until.0", lastDateString));
					}
				}
				mDescription = description.toString();
			}

			return mDescription;
		}

		/**
		 * Start Mar 5 2020, every 2 years, d Jun 1 2025: 5/2 = 2, backed off to 1. 2022 and 2024
		 * are not later than d, 2026 is, so Mar 5 2024 is returned.
		 */
		static FLDate nextYearlyOccurrenceBeforeDate(FLDate startDate, FLDate d, int repeatEvery)
		{
			int yearIndex = (d.year() - startDate.year());
			yearIndex = yearIndex / repeatEvery;
			if (yearIndex > 0)
			   yearIndex--;
			if (yearIndex < 0)
				yearIndex = 0;

			FLDate rc;
			rc = startDate;
			FLDate testDate;
			for (int i = yearIndex; i < (yearIndex + 4); i++)
			{
				testDate = new FLDate(startDate.year() + (i * repeatEvery), startDate.month(), startDate.day());
				if (testDate.isLaterThanDate(d))
					break;
				else
					rc = testDate;
			}

			return rc;
		}

		/**
		 * Same estimate as the method above. With the same numbers, 2022 and 2024 fall before d
		 * and Mar 5 2026 is returned.
		 */
		static FLDate nextYearlyOccurrenceAfterOrOnDate(FLDate startDate, FLDate d, int repeatEvery)
		{
			// start at least one repeat before d, then iterate up to 3 more times to find the next date
			int yearIndex = (d.year() - startDate.year());
			yearIndex = yearIndex / repeatEvery;
			if (yearIndex > 0)
			   yearIndex--;
			if (yearIndex < 0)
				yearIndex = 0;

			FLDate rc;
			rc = startDate;
			for (int i = yearIndex; i < (yearIndex + 4); i++)
			{
				rc = new FLDate(startDate.year() + (i * repeatEvery), startDate.month(), startDate.day());
				if (rc.isLaterThanOrEqualToDate(d))
					break;
			}

			return rc;
		}
	}


	/**
	 * Needs no event state and never ends. Lookups compute directly with no occurrence cache; only
	 * the per-year Easter dates are memoized.
	 */
	private static class RepeatsEasterCalculator extends RepeatsCalculator
	{
		/**
		 * Shared by every instance and filled by easterForYear under a lock on the map itself.
		 */
		private static HashMap<Integer, FLDate> easters = new HashMap<Integer, FLDate>();

		public RepeatsEasterCalculator()
		{
		}

		@Override
		public FLDate getNextOccurrence(FLDate startOn)
		{
			return calcNextOccurrence(startOn);
		}

		@Override
		public boolean match(FLDate date)
		{
			return (easterForYear(date.year()).equals(date));
		}

		@Override
		public boolean match(FLDate date, int period)
		{
			int year = date.year();
			// Checks Easter of both the date's year and the next year, because date + period can
			// cross the year end; a December date with a period of over 100 days reaches the
			// following spring.
			if (date.daysUntilDate(easterForYear(year)) == period)
				return true;
			else
				return (date.daysUntilDate(easterForYear(year + 1)) == period);
		}

		@Override
		protected FLDate calcNextOccurrence(FLDate startOn)
		{
			// Uses this year's Easter unless it has already passed, in which case next year's is
			// used.
			FLDate easter = easterForYear(startOn.year());
			if (easter.isEarlierThanDate(startOn))
			{
				easter = easterForYear(startOn.year() + 1);
			}
			return easter;
		}

		@Override
		public FLDate getLastOccurrence()
		{
			return FLDate.distantFuture();
		}

		@Override
		public String getDescription()
		{
			// Built from today's date on every call rather than stored in mDescription, so the
			// text keeps up as years pass.
			FLDate next = getNextOccurrence(new FLDate());
			String firstDateString = dateFormat.format(next.date());
			return FLRes.r.get("fl.easter.next.0", firstDateString);
		}


		/**
		 * Returns the date of Easter Sunday in the given year, caching computed dates.
		 *
		 * @param year int
		 */
		private static FLDate easterForYear(int year)
		{
			synchronized (easters)
			{
				FLDate rc = easters.get(year);
				if (rc == null)
				{
					// Gregorian computus
					int goldenNumber = year % 19;
					int century = year / 100;
					int yearInCentury = year % 100;
					int leapCenturies = century / 4;
					int centuryRemainder = century % 4;
					int epact = (19 * goldenNumber + century - leapCenturies - (century - (century + 8) / 25 + 1) / 3 + 15) % 30;
					int weekdayOffset = (32 + 2 * centuryRemainder + 2 * (yearInCentury / 4) - epact - yearInCentury % 4) % 7;
					int monthAndDay = epact + weekdayOffset - 7 * ((goldenNumber + 11 * epact + 22 * weekdayOffset) / 451) + 114;
					// The computation yields a 1-based month and a 0-based day, while FLDate is
					// given a zero-based month, as daysInMonth's comparisons with Calendar
					// constants also assume; hence month - 1 and day + 1.
					int month = monthAndDay / 31;	// 1-based month
					int day = monthAndDay % 31;		// 0-based day

					// return the date
					rc = new FLDate(year, month - 1, day + 1);
					easters.put(year, rc);
				}
				return rc;
			}
		}
	}

	/**
	 * Untitled event starting today, repeating every week on today's weekday, with no end.
	 */
	public CalendarEvent()
	{
		mName = FLRes.r.get("fl.calendar.event.untitled");
		mStartDate = new FLDate();
		mRepeats = WEEKLY;	// weekly
		mRepeatEvery = 1;
		mEnds = NEVER;
		mRepeatFlags = 1 << (mStartDate.weekdayFromSunday());
	}

	public CalendarEvent(String name, FLDate startDate, int repeats, int repeatEvery, Object ends, int repeatFlags)
	{
		mName = name;
		mStartDate = startDate;
		mRepeats = repeats;
		mRepeatEvery = repeatEvery;
		mRepeatFlags = repeatFlags;
		// The runtime type of ends chooses the end kind. Any other value, null included, leaves
		// NEVER with mEndsValue unset.
		if (ends instanceof Integer)
		{
			mEnds = AFTER;
			mEndsValue = ends;
		}
		else if (ends instanceof FLDate)
		{
			mEnds = ON;
			mEndsValue = ends;
		}
		else
			mEnds = NEVER;
	}
	
	/**
	 * One-day event named after its formatted date: daily with a zero repeat count, so the last
	 * occurrence equals the start date and the description shows only that date.
	 */
	public CalendarEvent(FLDate dayOffSingle)
	{
		this(exceptionDateFormat.format(dayOffSingle.date()), dayOffSingle, DAILY, 1, Integer.valueOf(0), 0);
	}
	
	@Override
	public Object clone()
	{
		// Passing the end value lets the constructor re-derive the end kind. The copy refers to
		// the same FLDate and end objects and starts with empty caches.
		return new CalendarEvent(mName, mStartDate, mRepeats, mRepeatEvery, mEndsValue, mRepeatFlags);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean rc;

		if (!(obj instanceof CalendarEvent))
			rc = false;
		else
		{
			CalendarEvent event = (CalendarEvent)obj;
			// Flags are compared through repeatsMatch, so bits that mean nothing for the repeat
			// type do not affect equality.
			rc = mName.equals(event.getName()) &&
				mStartDate.equals(event.getStartDate()) &&
				repeatsMatch(event) &&
				(mRepeatEvery == event.getRepeatEvery()) &&
				(mEnds == event.getEnds()) &&
				(ObjectUtils.same(mEndsValue, event.getEndsValue()));
		}

		return rc;
	}

	@Override
	public int hashCode()
	{
		// Uses only fields that equals also compares, so equal events produce equal hashes.
		return Objects.hash(mName, mStartDate, mRepeatEvery);
	}

	@Override
	public int compareTo(CalendarEvent event)
	{
		int rc;

		// The assignment inside each condition does the work; the empty bodies stop at the first
		// non-zero difference. Order: start date, name, repeat type, interval, end kind, flags.
		if ((rc = getStartDate().compareTo(event.getStartDate())) != 0)
		{
		} else if ((rc = getName().compareTo(event.getName())) != 0)
		{
		} else if ((rc = getRepeats() - (event.getRepeats())) != 0)
		{
		} else if ((rc = getRepeatEvery() - (event.getRepeatEvery())) != 0)
		{
		} else if ((rc = getEnds() - (event.getEnds())) != 0)
		{
		} else if ((rc = getRepeatFlags() - (event.getRepeatFlags())) != 0)
		{
		}

		return rc;
	}

	/**
	 * Called by every setter that changes recurrence, so the next query or toString rebuilds from
	 * current values.
	 */
	private void invalidateCaches()
	{
		mCalculator = null;
		mAsString = null;
	}

	private void validateCalculator()
	{
		if (mCalculator == null)
		{
			switch (mRepeats)
			{
			case DAILY:
				mCalculator = new RepeatsDailyCalculator(this);
				break;
			case WEEKLY:
				mCalculator = new RepeatsWeeklyCalculator(this);
				break;
			case MONTHLY:
				mCalculator = new RepeatsMonthlyCalculator(this);
				break;
			case YEARLY:
				mCalculator = new RepeatsYearlyCalculator(this);
				break;
			case EASTER:
				// The Easter calculator takes no event because it reads nothing from it.
				mCalculator = new RepeatsEasterCalculator();
				break;
			}
		}
	}


	private boolean repeatsMatch(CalendarEvent anotherEvent)
	{
		boolean rc;

		if (mRepeats != anotherEvent.getRepeats())
			rc = false;
		else
		{
			// Weekly events compare weekday bits only and monthly events compare method bits only;
			// daily, yearly and Easter events ignore flags, so two daily events with flags 0 and 5
			// still match.
			switch (mRepeats)
			{
			case WEEKLY:
				rc = ((mRepeatFlags & WEEKLY_MASK) == (anotherEvent.getRepeatFlags() & WEEKLY_MASK));
				break;
			case MONTHLY:
				rc = ((mRepeatFlags & MONTHLY_MASK) == (anotherEvent.getRepeatFlags() & MONTHLY_MASK));
				break;
			default:
				rc = true;
			}
		}

		return rc;
	}

	public static CalendarEvent[] sortByName(CalendarEvent[] events)
	{
		CalendarEvent[] rc;
		// Sorts a copy in a list, so the caller's array keeps its order and a new array is
		// returned.
		List<CalendarEvent> list = new ArrayList<CalendarEvent>(events.length);
		for (CalendarEvent e : events)
			list.add(e);
		Collections.sort(list,
				new Comparator<CalendarEvent>()
				{
					@Override
					public int compare(CalendarEvent o1, CalendarEvent o2)
					{
							return o1.getName().compareTo(o2.getName());
					}
				});
		rc = (CalendarEvent[])list.toArray(new CalendarEvent[events.length]);
		return rc;
	}

	public String getName()
	{
		return this.mName;
	}
	public void setName(String name)
	{
		// The name appears in neither the description nor the toString text, so no cache is
		// dropped here.
		this.mName = name;
	}

	public FLDate getStartDate()
	{
		return this.mStartDate;
	}
	public void setStartDate(FLDate date)
	{
		this.mStartDate = date;
		invalidateCaches();
	}

	public int getRepeats()
	{
		return mRepeats;
	}
	public void setRepeats(int repeats)
	{
		this.mRepeats = repeats;
		invalidateCaches();
	}

	public int getRepeatEvery()
	{
		return mRepeatEvery;
	}
	public void setRepeatEvery(int repeatEvery)
	{
		this.mRepeatEvery = repeatEvery;
		invalidateCaches();
	}

	public int getRepeatFlags()
	{
		return mRepeatFlags;
	}
	public void setRepeatFlags(int repeatFlags)
	{
		this.mRepeatFlags = repeatFlags;
		invalidateCaches();
	}

	public int getEnds()
	{
		return mEnds;
	}
	/**
	 * Changes the end kind without touching mEndsValue, so the caller must keep the two
	 * consistent.
	 */
	protected void setEnds(int ends)
	{
		mEnds = ends;
		invalidateCaches();
	}
	public Object getEndsValue()
	{
		return mEndsValue;
	}
	/**
	 * Mirrors the constructor: the value's type sets the end kind, and anything else clears both
	 * to NEVER and null.
	 */
	public void setEndsValue(Object endsValue)
	{
		if (endsValue instanceof Integer)
		{
			mEnds = AFTER;
			mEndsValue = endsValue;
		}
		else if (endsValue instanceof FLDate)
		{
			mEnds = ON;
			mEndsValue = endsValue;
		}
		else
		{
			mEnds = NEVER;
			mEndsValue = null;
		}
		invalidateCaches();
	}

	/**
	 * Searches from today. Once the series has ended, the last occurrence comes back even though
	 * it is earlier than today.
	 */
	public FLDate getNextOccurrence()
	{
		FLDate rc;
		FLDate sinceDate = new FLDate();	// now

		validateCalculator();
		rc = mCalculator.getNextOccurrence(sinceDate);

		return rc;
	}

	/**
	 * Both ends are inclusive. Each step asks for the next occurrence on or after the day
	 * following the previous one. The loop stops when the answer is past toDate or earlier than
	 * the request, the latter meaning the series has ended. Weekly Mondays over Jan 1 to Jan 20
	 * 2024 give Jan 1, 8 and 15; fromDate after toDate gives an empty array.
	 */
	public FLDate[] getOccurrencesBetweenDates(FLDate fromDate, FLDate toDate)
	{
		FLDate [] rc;
		Vector<FLDate> v = new Vector<FLDate>();

		if (fromDate.isEarlierThanOrEqualToDate(toDate))
		{
			validateCalculator();
			for (FLDate next = fromDate; ;)
			{
				FLDate occurrence = mCalculator.getNextOccurrence(next);
				if (occurrence.isEarlierThanDate(next) || occurrence.isLaterThanDate(toDate))
					break;
				v.add(occurrence);
				next = occurrence.addDays(1);
			}
		}

		rc = new FLDate[v.size()];
		v.toArray(rc);
		return rc;
	}

	public String getOccurrenceDescription()
	{
		validateCalculator();
		return mCalculator.getDescription();
	}

	public boolean match(FLDate date)
	{
		validateCalculator();
		return mCalculator.match(date);
	}

	public boolean match(FLDate date, int period)
	{
		boolean rc;

		validateCalculator();
		// Zero checks the date itself; otherwise it checks whether the date lies period days
		// before an occurrence.
		if (period == 0)
			rc = mCalculator.match(date);
		else
			rc = mCalculator.match(date, period);

		return rc;
	}


	@Override
	public String toString()
	{
		// Cached until a setter clears it; it combines the start date with the calculator's
		// description.
		if (mAsString == null)
		{
			validateCalculator();
			mAsString = "CalendarEvent(" + mStartDate + "," + getOccurrenceDescription() + ")";
		}

		return mAsString;
	}

	private static String repeatsValueToString(int repeatValue)
	{
		String rc;

		switch (repeatValue)
		{
		case DAILY:
			rc = "daily";
			break;
		case WEEKLY:
			rc = "weekly";
			break;
		case MONTHLY:
			rc = "monthly";
			break;
		case EASTER:
			rc = "easter";
			break;
		// Unknown values fall through to the YEARLY label, matching repeatsStringToValue's
		// fallback.
		default:
		case YEARLY:
			rc = "yearly";
			break;
		}

		return rc;
	}

	private static int repeatsStringToValue(String s)
	{
		int rc;
		// Trimmed and case-insensitive; any unrecognized text reads as YEARLY.
		String repeatString = s.trim().toLowerCase();
		if (repeatString.equals("daily"))
			rc = DAILY;
		else if (repeatString.equals("weekly"))
			rc = WEEKLY;
		else if (repeatString.equals("monthly"))
			rc = MONTHLY;
		else if (repeatString.equals("easter"))
			rc = EASTER;
		else
			rc = YEARLY;

		return rc;
	}


	@Override
	public org.w3c.dom.Element toElement(Document doc, boolean temporal)
	{
		Element rc = XML.newElement(doc, EVENT_TAG);
		XML.setAttribute(rc, NAME_ATTR, mName);
		XML.setAttribute(rc, STARTDATE_ATTR, FLDate.getDateFormatter().format(mStartDate.date()));
		XML.setAttribute(rc, REPEATS_ATTR, repeatsValueToString(mRepeats));
		XML.setAttribute(rc, EVERY_ATTR, mRepeatEvery);
		// NEVER events write no ends child, which fromElement reads back as no end.
		if (mEnds != NEVER)
		{
			Element e = XML.newElement(doc, ENDS_TAG);
			rc.appendChild(e);
			Attributes.appendElementFromObject(doc, e, mEndsValue);
		}
		XML.setAttribute(rc, FLAGS_ATTR, mRepeatFlags);
		return rc;
	}

	static public Object fromElement(org.w3c.dom.Element element)
	{
		CalendarEvent rc;
		FLDate startDate;
		int repeats;
		// Defaults used when an attribute read fails. An IOException from either read leaves any
		// value not yet read at 1.
		int repeatEvery = 1;
		int repeatFlags = 1;
		Object ends = null;

		String name = XML.getAttribute(element, NAME_ATTR);
		startDate = FLDate.getInstance(XML.getAttribute(element, STARTDATE_ATTR));
		repeats = repeatsStringToValue(XML.getAttribute(element, REPEATS_ATTR));
		try
		{
			repeatEvery = XML.getAttribute(element, EVERY_ATTR, Integer.valueOf(1)).intValue();
			repeatFlags = XML.getAttribute(element, FLAGS_ATTR, Integer.valueOf(1)).intValue();
		}
		catch (IOException e)
		{
		}
		Element e = XML.childElement(element, ENDS_TAG);
		if (e != null)
		{
			// The restored object's type decides the end kind in the constructor, so an Integer
			// gives AFTER and an FLDate gives ON.
			ends = Attributes.objectFromClassAttribute(e);
		}

		rc = new CalendarEvent(name, startDate, repeats, repeatEvery, ends, repeatFlags);

		return rc;
	}

	/**
	 * One bit per 31-day month, indexed by Calendar's zero-based month constants.
	 */
	private static final int sMonthHas31Days =
			(1 << Calendar.JANUARY) |
			(1 << Calendar.MARCH) |
			(1 << Calendar.MAY) |
			(1 << Calendar.JULY) |
			(1 << Calendar.AUGUST) |
			(1 << Calendar.OCTOBER) |
			(1 << Calendar.DECEMBER);
	private static int daysInMonth(FLDate date)
	{
		int rc;
		int month = date.month();
		if ((sMonthHas31Days & (1 << month)) != 0)
			rc = 31;
		else
		{
			if (month == Calendar.FEBRUARY)
			{
				// February's length comes from the date's Gregorian leap-year rule: 29 days in
				// leap years, 28 otherwise.
				GregorianCalendar c = (GregorianCalendar)(date.calendar());
				boolean b = c.isLeapYear(date.year());
				rc = b ? 29 : 28;
			}
			else
				rc = 30;
		}

		return rc;
	}

}
