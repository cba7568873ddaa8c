/*
 * Checks the calendar screen and the speak button through the real app. The calendar test writes
 * learned counts for yesterday and today into statistics, opens the calendar from the launcher
 * menu, and reads colours, toasts and recycling off the bound day cells. The speech test makes
 * Robolectric's text-to-speech engine ready for American English and opens an exercise from the
 * first dictionary. It then counts what the engine was asked to say across taps, long presses and
 * a change in stream volume.
 */
package com.calvotix.cyderen;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.calendar.Speech;
import app.vocabulary.Dictionary;
import com.calvotix.cyderen.activities.CalendarActivity;
import com.calvotix.cyderen.activities.IntroduceEntryActivity;
import com.calvotix.cyderen.activities.ListDictionariesActivity;
import com.calvotix.cyderen.views.CalendarDayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarSpeechTest extends AppTestSupport {

    /** The cell of a day of the month in a calendar grid, bound as the grid would. */
    private static TextView dayCell(GridView grid, int day) {
        // Positions 0 to 6 are the header row, so the search starts at 7 and returns the first
        // cell whose text is the day number.
        for (int position = 7; position < grid.getAdapter().getCount(); position++) {
            TextView cell = (TextView) grid.getAdapter().getView(position, null, grid);
            if (cell.getText().toString().equals(String.valueOf(day))) return cell;
        }
        throw new AssertionError("no cell for day " + day);
    }

    @Test
    public void calendarColoursDaysByLearnedCountsAndTellsTheCount() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        ContentValues earlierDay = new ContentValues();
        // The deprecated Date constructor takes the year minus 1900 and gives local midnight of
        // yesterday. That row is inserted directly with 4 learned entries, while today's single
        // entry goes through addLearnedToStatistics.
        earlierDay.put("day", new Date(yesterday.get(Calendar.YEAR) - 1900, yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DATE)).getTime());
        earlierDay.put("learnedEntries", 4);
        CyderenApplication.database.getWritableDatabase().insert("statistics", null, earlierDay);
        CyderenApplication.database.addLearnedToStatistics(1);

        ListDictionariesActivity main = startMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.calendar));
        CalendarActivity calendar = startNext(main, CalendarActivity.class);
        // The grids for the two earlier months must have adapters too, though only the current
        // month is checked.
        assertNotNull(((GridView) calendar.findViewById(R.id.prevMonthCalendarView2)).getAdapter());
        assertNotNull(((GridView) calendar.findViewById(R.id.prevMonthCalendarView)).getAdapter());
        GridView month = (GridView) calendar.findViewById(R.id.curMonthCalendarView);

        int today = Calendar.getInstance().get(Calendar.DATE);
        TextView todayCell = dayCell(month, today);
        int colour = ((ColorDrawable) todayCell.getBackground()).getColor();
        // The alpha of 255 / 4 = 63 fits today's 1 learned entry against the highest count,
        // yesterday's 4.
        assertEquals(Color.argb(255 / 4, 0xff, 0, 0), colour);
        todayCell.performClick();
        assertEquals(calendar.getString(R.string.correctAnswers, new SimpleDateFormat("d MMMM").format(new Date()), 1L),
                ShadowToast.getTextOfLatestToast());

        // Picks a day that is neither today nor yesterday: day 1 when today is past the 2nd,
        // otherwise the day after today, so on the 2nd it takes the 3rd and on the 1st it takes
        // the 2nd.
        View quietDay = dayCell(month, today > 2 ? 1 : today + 1);
        assertFalse(quietDay.getBackground() instanceof ColorDrawable);

        // The grid recycles cells: a header cell bound into today's cell keeps nothing of today.
        CalendarDayView header = (CalendarDayView) month.getAdapter().getView(0, todayCell, month);
        assertFalse(header.hasBorder);
        assertNull(header.getBackground());
        assertFalse(header.hasOnClickListeners());
    }

    @Test
    public void speakButtonSpeaksTheWordOrAsksForVolumeAndLongPressTogglesAutoSpeak() {
        ListDictionariesActivity main = startMain();
        ShadowTextToSpeech engine = shadowOf(Speech.getTts());
        // Speech.ttsReady starts false in each test, and reporting success through the init
        // listener is what makes the engine usable.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The engine speaks American English (country-level availability).
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Dictionary dictionary = CyderenApplication.database.getDictionary(main.dictionariesAdapter.getItemId(0));
        dictionary.locale = Locale.US;
        CyderenApplication.database.updateDictionary(dictionary);
        AudioManager audio = (AudioManager) main.getSystemService(AudioManager.class);
        // A nonzero music volume lets the button speak; the last part of the test sets it to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tapRowMenu(row(main.dictionariesListView, 0), R.id.learn);
        IntroduceEntryActivity exercise = startNext(main, IntroduceEntryActivity.class);
        String word = exercise.currentCard.word;
        assertEquals(View.VISIBLE, exercise.speakButton.getVisibility());

        exercise.speakButton.performClick();
        assertEquals(word, engine.getLastSpokenText());

        exercise.speakButton.performLongClick();
        assertTrue(CyderenApplication.autoSpeak);
        // The long press that turns auto-speak on also speaks, which makes two spoken texts.
        assertEquals(2, engine.getSpokenTextList().size());
        exercise.speakButton.performLongClick();
        assertFalse(CyderenApplication.autoSpeak);

        // After an exercise finished, the next card speaks on its own and on a tap.
        exercise.speakButton.performLongClick();
        exercise.findViewById(R.id.nextEntryButton).performClick();
        IntroduceEntryActivity next = startNext(exercise, IntroduceEntryActivity.class);
        assertEquals(next.currentCard.word, engine.getLastSpokenText());
        next.speakButton.performClick();
        idle();
        // Five fits one tap, the first switch on, the second switch on, the next card speaking on
        // its own and the last tap, provided switching off says nothing.
        assertEquals(5, engine.getSpokenTextList().size());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Clearing the last text lets the null below show that nothing was spoken at zero volume,
        // while the toast asks for more volume instead.
        engine.clearLastSpokenText();
        next.speakButton.performClick();
        assertNull(engine.getLastSpokenText());
        assertEquals(main.getString(R.string.add_volume), ShadowToast.getTextOfLatestToast());
    }
}
