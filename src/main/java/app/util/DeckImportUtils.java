package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;


import app.calendar.CounterSet;
import app.calendar.DatabaseHelper;
import app.calendar.EntryPart;
import app.calendar.LocaleUtils;
import app.calendar.ProgressField;
import app.vocabulary.Caption;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;

import org.jsoup.Jsoup;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public class DeckImportUtils {
    public static String extractDeckName(String fileName, SQLiteDatabase ankiDb) {
        Cursor cursor = ankiDb.query("col", new String[]{"decks"}, null, null, null, null, null);
        if (cursor.moveToNext()) {
            String json = cursor.getString(cursor.getColumnIndex("decks"));
            Pattern pattern = Pattern.compile("\"name\": \"(.+?)\"");
            Matcher matcher = pattern.matcher(json);
            if (matcher.find() && matcher.find()) {
                String escapedName = matcher.group(1);
                CharSequenceTranslator translator = StringEscapeUtils.UNESCAPE_JSON;
                if (escapedName == null) {
                    fileName = null;
                } else {
                    // translate the escape sequences of the deck name
                    try {
                        StringWriter writer = new StringWriter(escapedName.length() * 2);
                        int length = escapedName.length();
                        int index = 0;
                        while (index < length) {
                            int consumed = translator.translate(escapedName, index, writer);
                            if (consumed == 0) {
                                char current = escapedName.charAt(index);
                                writer.write(current);
                                index++;
                                if (Character.isHighSurrogate(current) && index < length) {
                                    char next = escapedName.charAt(index);
                                    if (Character.isLowSurrogate(next)) {
                                        writer.write(next);
                                        index++;
                                    }
                                }
                                continue;
                            }
                            for (int i = 0; i < consumed; i++) {
                                index += Character.charCount(Character.codePointAt(escapedName, index));
                            }
                        }
                        fileName = writer.toString();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        cursor.close();
        return fileName;
    }

    public static int[] detectFieldIndices(Map<Integer, CounterSet> counterMap) {
        long[] maxCounters = new long[CounterSet.CounterKey.values().length];
        int[] mapping = new int[CounterSet.CounterKey.values().length];
        boolean needReset;
        boolean frontSide = true;
        boolean reverse = false;
        boolean mixed = true;
        int attemptNumber = 0;
        do {
            Arrays.fill(maxCounters, 0);
            Arrays.fill(mapping, -1);
            for (int i = 0; i < CounterSet.CounterKey.values().length; i++) {
                if ((i == 3 && !frontSide)
                        || (i == 2 && frontSide)
                        || (i == 0 && !mixed)
                        || (i == 1 && !reverse)) continue;
                for (Integer fieldIndex : counterMap.keySet()) {
                    boolean alreadyUsed = false;
                    for (int ix : mapping) {
                        if (ix == fieldIndex) {
                            alreadyUsed = true;
                            break;
                        }
                    }
                    if (!alreadyUsed && counterMap.get(fieldIndex).counters[i] > maxCounters[i]) {
                        maxCounters[i] = counterMap.get(fieldIndex).counters[i];
                        mapping[i] = fieldIndex;
                    }
                }
            }
            if (mapping[3] != -1) {
                mapping[2] = mapping[3];
            } else if (mapping[4] != -1) {
                mapping[2] = mapping[4];
            }

            if (mapping[7] != -1 && mapping[2] != mapping[4]) {
                mapping[6] = mapping[7];
            }

            if (mapping[5] == -1) {
                mapping[5] = mapping[1];
            }

            if (mapping[2] == -1 && !frontSide) {
                mapping[2] = mapping[8];
            }

            attemptNumber++;
            if (mapping[2] != -1 && mapping[5] != -1) {
                needReset = false;
            } else {
                // retry with another combination of skipped counters
                needReset = true;
                frontSide = (attemptNumber & 100) == 0;
                mixed = (attemptNumber & 10) == 0;
                reverse = (attemptNumber & 1) == 1;
            }
        } while (needReset && attemptNumber < 8);
        return mapping;
    }

    public static Map<Integer, CounterSet> computeFieldStats(SQLiteDatabase ankiDb) {
        Cursor cursor = ankiDb.query("notes", new String[]{"flds"}, null, null, null, null, null);
        Map<Integer, CounterSet> counterMap = new HashMap<>();
        while (cursor.moveToNext()) {
            String flds = cursor.getString(cursor.getColumnIndex("flds"));
            if (!TextUtils.isEmpty(flds)) {
                String[] fields = flds.split("\\u001F");
                for (int i = 0; i < fields.length; i++) {

                    final CounterSet fieldCounters;
                    if (counterMap.containsKey(i))
                        fieldCounters = counterMap.get(i);
                    else {
                        fieldCounters = new CounterSet();
                        counterMap.put(i, fieldCounters);
                    }
                    String sField = stripHtml(fields[i]);
                    if (sField.length() >= 15 && (sField.contains(" - ") || sField.contains(" – ") || sField.contains(" — ")))
                        fieldCounters.counters[0] += sField.length();
                    if (Pattern.compile(".+, -.{0,2}").matcher(sField).matches())
                        fieldCounters.counters[1] = -10000;
                    for (char ch : sField.toCharArray()) {
                        if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.BASIC_LATIN)
                                && !("`1234567890-~!@#$%^&*()_+[]\\{}|;':\",./<>? ".contains(String.valueOf(ch)))
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.LATIN_1_SUPPLEMENT)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.LATIN_EXTENDED_A)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.HEBREW)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.ARABIC)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.ARMENIAN)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.GEORGIAN)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.SYRIAC)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.THAI)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.MONGOLIAN)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.TIBETAN)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.ETHIOPIC)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.LAO)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.HANGUL_JAMO)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.GREEK)
                                ) {
                            fieldCounters.counters[2]++;
                            fieldCounters.counters[1]++;
                        }
                        if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS))
                            fieldCounters.counters[3]++;
                        if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.KATAKANA)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.HIRAGANA))
                            fieldCounters.counters[4]++;
                        if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.CYRILLIC)) {
                            fieldCounters.counters[5]++;
                            fieldCounters.counters[8]++;
                        }
                        if ("ìíīǐòóōǒàáāǎùúūǔèéēěә".contains(String.valueOf(ch))
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.IPA_EXTENSIONS))
                            fieldCounters.counters[6]++;
                        if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.KATAKANA)
                                || Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.HIRAGANA))
                            fieldCounters.counters[7]++;
                        if ("0123456789".contains(String.valueOf(ch))) {
                            for (int counterNum = 0; counterNum < CounterSet.CounterKey.values().length; counterNum++)
                                fieldCounters.counters[counterNum]--;
                        }
                    }
                }
            }
        }
        cursor.close();

        //set all to zero, which are 100 times less of biggest
        for (CounterSet cs : counterMap.values()) {
            long maxCounterValue = 0;
            for (int counterNum = 0; counterNum < CounterSet.CounterKey.values().length; counterNum++)
                if (cs.counters[counterNum] > maxCounterValue)
                    maxCounterValue = cs.counters[counterNum];
            for (int counterNum = 0; counterNum < CounterSet.CounterKey.values().length; counterNum++)
                if (cs.counters[counterNum] * 100 < maxCounterValue)
                    cs.counters[counterNum] = 0;
        }

        return counterMap;
    }

    public static List<Caption> getCardsForNote(long entryId, DatabaseHelper databaseHelper) {
        List<Caption> cards = new ArrayList<>();
        Cursor cursor = databaseHelper.getUsages(entryId, null);
        while (cursor.moveToNext())
            cards.add(databaseHelper.readUsage(cursor));
        cursor.close();
        return cards;
    }

    public static String getCardsAsString(long entryId, DatabaseHelper databaseHelper) {
        StringBuilder cardsText = new StringBuilder();
        Cursor cursor = databaseHelper.getUsages(entryId, null);
        while (cursor.moveToNext()) {
            if (cardsText.length() > 0) cardsText.append("\n");
            cardsText.append(databaseHelper.readUsage(cursor).toString());
        }

        cursor.close();
        return cardsText.toString();
    }

    public static long importAnkiPackage(DatabaseHelper databaseHelper,
                                         InputStream inputStream,
                                         Context context,
                                         String fileName) {
        long entries = 0;
        databaseHelper.beginTransaction();
        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    if (name.equals("collection.anki2")) {
                        String tempPath = context.getCacheDir() + "/" + "collection.anki2";
                        FileOutputStream fileOutputStream = new FileOutputStream(tempPath);
                        try {
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = zipInputStream.read(buffer)) != -1)
                                fileOutputStream.write(buffer, 0, count);
                        } finally {
                            fileOutputStream.close();
                        }

                        SQLiteDatabase ankiDb = SQLiteDatabase.openDatabase(tempPath, null, SQLiteDatabase.OPEN_READONLY);

                        int[] fieldIndexes = DeckImportUtils.detectFieldIndices(DeckImportUtils.computeFieldStats(ankiDb));
                        if (fieldIndexes[2] != -1 && fieldIndexes[5] != -1) {
                            String deckName = DeckImportUtils.extractDeckName(fileName, ankiDb);
                            final long deckId = databaseHelper.createDictionary(deckName, null, null, null, false);
                            Cursor cursor = ankiDb.query("notes", new String[]{"flds"}, null, null, null, null, null);
                            while (cursor.moveToNext()) {
                                String flds = cursor.getString(cursor.getColumnIndex("flds"));
                                if (!TextUtils.isEmpty(flds)) {
                                    String[] fields = flds.split("\u001F");
                                    if (fieldIndexes[2] != -1 && fieldIndexes[5] != -1
                                            && fields.length > DeckImportUtils.maxOf(fieldIndexes[2], fieldIndexes[5])) {
                                        String definition = null;
                                        if (fieldIndexes[6] != -1 && fields.length > fieldIndexes[6])
                                            definition = DeckImportUtils.stripHtml(fields[fieldIndexes[6]]);
                                        long entryId = databaseHelper.createEntry(
                                                deckId,
                                                DeckImportUtils.stripHtml(fields[fieldIndexes[2]]),
                                                DeckImportUtils.stripHtml(fields[fieldIndexes[5]]),
                                                definition,
                                                LearningStage.WAITING);

                                        if (fieldIndexes[0] != -1 && fields.length > fieldIndexes[0]) {
                                            String[] examples = DeckImportUtils.stripHtml(fields[fieldIndexes[0]]).split(" - ");
                                            if (examples.length != 2) examples = DeckImportUtils.stripHtml(fields[fieldIndexes[0]]).split(" – ");
                                            if (examples.length != 2) examples = DeckImportUtils.stripHtml(fields[fieldIndexes[0]]).split(" — ");
                                            if (examples.length == 2)
                                                databaseHelper.createUsage(entryId, examples[0], examples[1]);
                                        }
                                        entries++;
                                    }
                                }
                            }

                            cursor.close();
                        }
                        ankiDb.close();
                        new File(tempPath).delete();
                        // only the collection is imported, the rest of the package is skipped
                        break;
                    }
                }
                zipInputStream.closeEntry();
            }
            databaseHelper.markTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // the transaction is rolled back, so nothing was imported
            entries = 0;
        } finally {
            databaseHelper.endTransaction();
        }
        return entries;
    }

    public static Pair<Long, Long> importTextNotes(DatabaseHelper databaseHelper,
                                                   BufferedReader reader,
                                                   String fileName,
                                                   boolean onlyMainWords) {
        long entries = 0;
        long deckId = 0;
        databaseHelper.beginTransaction();
        try {
            String line = reader.readLine();
            if (line != null && !line.startsWith("PK\u0003\u0004")) {
                String[] deckNameSplit = line.split("—");
                String deckName = deckNameSplit[0];
                String dictionaryName = deckNameSplit.length > 1 ? deckNameSplit[1] : null;
                line = reader.readLine();
                Locale language = LocaleUtils.parseLocale(line);

                deckId = databaseHelper.createDictionary(deckName, dictionaryName, fileName, language, onlyMainWords);
                databaseHelper.hideDictionary(deckId);
                List<String> entryLines = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        if (parseNoteEntry(databaseHelper, deckId, entryLines))
                            entries++;
                        entryLines.clear();
                    } else
                        entryLines.add(line);
                }
                if (parseNoteEntry(databaseHelper, deckId, entryLines))
                    entries++;

                databaseHelper.showDictionary(deckId);
            }

            databaseHelper.markTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            // the transaction is rolled back, so neither the deck nor its entries exist
            entries = 0;
            deckId = 0;
        } finally {
            databaseHelper.endTransaction();
        }

        return new Pair<>(entries, deckId);
    }

    public static List<Dictionary> parseEntries(BufferedReader reader) {
        List<Dictionary> dictionaries = new ArrayList<>();
        try {
            List<String> entryLines = new ArrayList<>();
            String line;
            Locale defaultLocale = Locale.ENGLISH;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    if (entryLines.size() == 1 && Collections.unmodifiableList(LocaleUtils.localeNames).contains(entryLines.get(0))) {
                        defaultLocale = LocaleUtils.parseLocale(entryLines.get(0));
                        entryLines.clear();
                    } else {
                        Dictionary dictionary = DeckImportUtils.parseDictionaryEntry(entryLines);
                        if (dictionary != null) {
                            dictionary.locale = defaultLocale;
                            dictionaries.add(dictionary);
                        }
                        entryLines.clear();
                    }
                } else
                    entryLines.add(line);
            }
            Dictionary dictionary = DeckImportUtils.parseDictionaryEntry(entryLines);
            if (dictionary != null) {
                dictionary.locale = defaultLocale;
                dictionaries.add(dictionary);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dictionaries;
    }

    public static long importZipEntries(DatabaseHelper databaseHelper, ZipInputStream zipInputStream, String fileName, int maxEntries) {
        long entries = 0;
        try {
            ZipEntry zipEntry;
            int counter = 0;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, "UTF-8"));
                    Pair<Long, Long> result = DeckImportUtils.importTextNotes(databaseHelper, reader, fileName, counter >= maxEntries);
                    entries += result.first;
                    counter++;
                }
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entries;
    }

    public static long importXmlDictionary(DatabaseHelper databaseHelper, InputStream inputStream) {
        long entries = 0;
        EntryPart part = EntryPart.WORD;

        databaseHelper.beginTransaction();
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, null);
            int eventType = xmlPullParser.getEventType();
            String word = null;
            String definition = null;
            Long dictionaryId = null;
            String transcription = null;
            String formatVersion = null;
            Long entryId = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = xmlPullParser.getName();
                        if (tagName.equalsIgnoreCase("dictionary")) {
                            formatVersion = xmlPullParser.getAttributeValue("", "formatVersion");
                            String title = xmlPullParser.getAttributeValue("", "title");
                            Locale sourceLanguage = null;
                            String sourceLanguageId = xmlPullParser.getAttributeValue("", "sourceLanguageId");
                            if (sourceLanguageId != null) try {
                                sourceLanguage = LocaleUtils.localeFromLcid(Integer.parseInt(sourceLanguageId));
                            } catch (NumberFormatException ignored) {
                            }
                            dictionaryId = databaseHelper.createDictionary(title, null, null, sourceLanguage, false);
                        }
                        if (tagName.equalsIgnoreCase("card")) {
                            word = definition = transcription = null;
                            entryId = null;
                            part = EntryPart.WORD;
                        }
                        if (tagName.equalsIgnoreCase("word")) {
                            if (part == EntryPart.WORD)
                                word = xmlPullParser.nextText();
                            if (part == EntryPart.DEFINITION)
                                definition = xmlPullParser.nextText();
                            if (!TextUtils.isEmpty(word) && !TextUtils.isEmpty(definition)) {
                                entryId = databaseHelper.createEntry(dictionaryId, word, definition, transcription, LearningStage.WAITING);
                                entries++;
                            }
                        }
                        if (tagName.equalsIgnoreCase("meaning")) {
                            part = EntryPart.DEFINITION;
                            transcription = xmlPullParser.getAttributeValue("", "transcription");

                            if (transcription != null && (formatVersion.equals("1") || formatVersion.equals("2") || formatVersion.equals("3")))
                                transcription = DeckImportUtils.toIpaTranscription(transcription);
                        }
                        if (tagName.equalsIgnoreCase("example")) {
                            String[] example;
                            if (formatVersion.equals("1") || formatVersion.equals("2") || formatVersion.equals("3"))
                                example = xmlPullParser.nextText().split("—");
                            else
                                example = xmlPullParser.nextText().split("--");

                            if (example.length == 2 && entryId != null)
                                databaseHelper.createUsage(entryId, example[0], example[1]);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTagName = xmlPullParser.getName();
                        if (endTagName.equalsIgnoreCase("meaning"))
                            part = EntryPart.WORD;
                        if (endTagName.equalsIgnoreCase("card"))
                            entryId = null;
                        break;
                }
                eventType = xmlPullParser.next();
            }
            databaseHelper.markTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // the transaction is rolled back, so nothing was imported
            entries = 0;
        } finally {
            databaseHelper.endTransaction();
        }

        return entries;
    }

    public static boolean isNullOrEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException("Must be true");
        }
    }

    public static String formatMessage(String template, Object... args) {
        template = String.valueOf(template);
        int argIndex = 0;

        for (int i = 0; i < args.length; ++i) {
            Object arg = args[i];

            if (arg == null) {
                arg = "null";
            } else {
                try {
                    arg = arg.toString();
                } catch (Exception e) {
                    String objectName = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings").log(Level.WARNING, "Exception during lenientFormat for " + objectName, e);
                    arg = "<" + objectName + " threw " + e.getClass().getName() + ">";
                }
            }

            args[i] = arg;
        }

        int templateLength = template.length();
        StringBuilder builder = new StringBuilder(templateLength + args.length * 16);

        int templateStart = 0;
        while (argIndex < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }

            builder.append(template, templateStart, placeholderStart);
            builder.append(args[argIndex++]);
            templateStart = placeholderStart + 2;
        }

        builder.append(template, templateStart, template.length());
        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex++]);

            while (argIndex < args.length) {
                builder.append(", ");
                builder.append(args[argIndex++]);
            }

            builder.append(']');
        }

        return builder.toString();
    }

    public static long maxOf(long... values) {
        boolean notEmpty;
        if (values.length > 0) {
            notEmpty = true;
        } else {
            notEmpty = false;
        }

        if (notEmpty) {
            long max = values[0];

            for (int i = 1; i < values.length; ++i) {
                long value = values[i];
                if (value > max) {
                    max = value;
                }
            }

            return max;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static void checkNotEmpty(String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("String must not be empty");
        }
    }

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Object must not be null");
        }
    }

    public static PorterDuff.Mode toPorterDuffMode(int value, PorterDuff.Mode defaultMode) {
        if (value != 3) {
            if (value != 5) {
                if (value != 9) {
                    switch (value) {
                        case 14:
                            return PorterDuff.Mode.MULTIPLY;
                        case 15:
                            return PorterDuff.Mode.SCREEN;
                        case 16:
                            return PorterDuff.Mode.ADD;
                        default:
                            return defaultMode;
                    }
                } else {
                    return PorterDuff.Mode.SRC_ATOP;
                }
            } else {
                return PorterDuff.Mode.SRC_IN;
            }
        } else {
            return PorterDuff.Mode.SRC_OVER;
        }
    }

    public static void playAnimatorsTogether(AnimatorSet animatorSet, List<Animator> animators) {
        int size = animators.size();
        long totalDuration = 0L;

        for (int i = 0; i < size; ++i) {
            Animator animator = animators.get(i);
            totalDuration = Math.max(totalDuration, animator.getStartDelay() + animator.getDuration());
        }

        ValueAnimator spacer = ValueAnimator.ofInt(0, 0);
        spacer.setDuration(totalDuration);
        animators.add(0, spacer);
        animatorSet.playTogether(animators);
    }

    public static Dictionary parseDictionaryEntry(List<String> lines) {
        if (lines.size() != 3) {
            return null;
        } else {
            ProgressField field = ProgressField.NAME;
            String name = null;
            String description = null;
            String googleDriveId = null;
            Integer position = null;

            for (String line : lines) {
                if (field != ProgressField.NAME) {
                    if (field != ProgressField.GOOGLEDRIVEID) {
                        if (field == ProgressField.GOLD_COUNT) {
                            position = Integer.parseInt(line);
                        }
                    } else {
                        googleDriveId = line;
                        field = ProgressField.GOLD_COUNT;
                    }
                } else {
                    String[] parts = line.split("—");
                    name = parts[0].trim();
                    if (parts.length > 1) {
                        description = TextUtils.join("—", Arrays.asList(parts).subList(1, parts.length)).trim();
                    } else {
                        description = null;
                    }

                    field = ProgressField.GOOGLEDRIVEID;
                }
            }

            Dictionary dictionary = new Dictionary();
            dictionary.name = name;
            dictionary.description = description;
            dictionary.googleDriveId = googleDriveId;
            dictionary.position = position;
            return dictionary;
        }
    }

    public static boolean parseNoteEntry(DatabaseHelper databaseHelper, long deckId, List<String> entryLines) {
        if (entryLines.size() < 2) return false;
        boolean hasTranscription = entryLines.size() > 2 && entryLines.get(1).startsWith("[");
        long currentEntryId = 0;
        EntryPart currentPart = EntryPart.WORD;
        String transcription = null;
        String word = null;
        for (String entryLine : entryLines) {
            switch (currentPart) {
                case USAGE:
                    String[] usageLines = entryLine.split("—");
                    if (usageLines.length == 2)
                        databaseHelper.createUsage(currentEntryId, usageLines[0], usageLines[1]);
                    break;
                case WORD:
                    currentPart = hasTranscription ? EntryPart.TRANSCRIPTION : EntryPart.DEFINITION;
                    word = entryLine;
                    break;
                case DEFINITION:
                    currentPart = EntryPart.USAGE;
                    String[] definitions = entryLine.split(";");
                    for (String definition : definitions)
                        currentEntryId = databaseHelper.createEntry(deckId, word, definition, transcription, LearningStage.WAITING);
                    break;
                case TRANSCRIPTION:
                    currentPart = EntryPart.DEFINITION;
                    transcription = entryLine;
                    break;
            }
        }
        return true;
    }

    public static String replaceAllOccurrences(String text, String searchString, String replacement) {
        if (!(isNullOrEmpty(text) || isNullOrEmpty(searchString))) {
            if (replacement == null) {
                return text;
            } else {
                int start = text.indexOf(searchString, 0);
                if (start == -1) {
                    return text;
                } else {
                    int searchLength = searchString.length();
                    int replacementLength = replacement.length();
                    int max = -1;
                    int increase = replacementLength - searchLength;
                    if (increase < 0) {
                        increase = 0;
                    }

                    StringBuilder builder = new StringBuilder(increase * 16 + text.length());
                    int end = 0;

                    do {
                        builder.append(text, end, start);
                        builder.append(replacement);
                        start += searchLength;
                        end = start;
                        if (max != -1) {
                            max--;
                            if (max == 0) {
                                break;
                            }
                        }

                        start = text.indexOf(searchString, start);
                    } while (start != -1);

                    builder.append(text, end, text.length());
                    return builder.toString();
                }
            }
        } else {
            return text;
        }
    }

    public static String computeSha256(List<File> files) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA256");
        byte[] buffer = new byte[8192];

        for (File file : files) {
            InputStream stream = new FileInputStream(file);

            try {
                int read;
                do {
                    read = stream.read(buffer);
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                } while (read != -1);
            } catch (Throwable error) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }

            stream.close();
        }

        return Base64.encodeToString(digest.digest(), 11);
    }

    public static TypedValue resolveThemeValue(Context context, int attributeResId) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attributeResId, typedValue, true)) {
            return typedValue;
        } else {
            return null;
        }
    }

    public static boolean getBooleanFromTheme(Context context, int attributeResId, boolean defaultValue) {
        TypedValue typedValue = resolveThemeValue(context, attributeResId);
        if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            if (typedValue.data != 0) {
                defaultValue = true;
            } else {
                defaultValue = false;
            }

            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    public static int getRequiredThemeValue(Context context, int attributeResId, String componentName) {
        TypedValue typedValue = resolveThemeValue(context, attributeResId);
        if (typedValue != null) {
            return typedValue.data;
        } else {
            throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", componentName, context.getResources().getResourceName(attributeResId)));
        }
    }

    public static int hashObject(Object object) {
        int hash = object == null ? 0 : object.hashCode();
        // smear the hash code with the murmur3 mixing constants
        return (int) (Integer.rotateLeft((int) (hash * -862048943L), 15) * 461845907L);
    }

    public static void checkArgumentFormat(boolean expression, String template, int arg) {
        if (!expression) {
            throw new IllegalArgumentException(formatMessage(template, arg));
        }
    }

    public static void shareText(Activity activity, String title, String message, String chooserTitle) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent().setAction(Intent.ACTION_SEND).setType("text/plain");
        List<Intent> targetedShareIntents = new ArrayList<>();

        List<ResolveInfo> result = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (!result.isEmpty()) {
            String packageName = activity.getPackageName();
            for (ResolveInfo info : result) {
                if (info.activityInfo.packageName.equalsIgnoreCase(packageName))
                    continue;
                Intent targetedShareIntent = intent.cloneFilter();
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, title);
                if (!TextUtils.isEmpty(message))
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, message);

                targetedShareIntent.setComponent(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name));
                targetedShareIntents.add(targetedShareIntent);
            }
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), chooserTitle);
            if (targetedShareIntents.size() > 0)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
            activity.startActivity(chooserIntent);
        }
    }

    public static int checkElementIndex(int index, int size) {
        if (index >= 0 && index < size) {
            return index;
        } else {
            String message;
            if (index >= 0) {
                if (size < 0) {
                    throw new IllegalArgumentException("negative size: " + size);
                }
                message = formatMessage("%s (%s) must be less than size (%s)", "index", index, size);
            } else {
                message = formatMessage("%s (%s) must not be negative", "index", index);
            }

            throw new IndexOutOfBoundsException(message);
        }
    }

    public static String stripHtml(String input) {
        input = input.replaceAll("\\[sound:.+?\\]", "");
        return Jsoup.parse(input).text().trim();
    }

    public static int checkNonNegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        } else {
            return value;
        }
    }

    public static PorterDuffColorFilter createColorFilter(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
        if (tintList != null && tintMode != null) {
            int color = tintList.getColorForState(drawable.getState(), 0);
            return new PorterDuffColorFilter(color, tintMode);
        } else {
            return null;
        }
    }

    public static String toIpaTranscription(String transcription) {
        StringBuilder stringBuilder = new StringBuilder();
        for (char ch : transcription.toCharArray()) {
            int i = "\u00a6\u045e\u2020\u0491\u0407\u00ab\u2030\u040b\u040c\u2026\u040e\u20ac\u0408\u00b5\u2021\u00a9\u040f\u0409\u00ac\u00a7\u00b1\u2039\u0406\u0456\u00b0\u00ae\u0404\u00a0\u0452\u00a4\u00ad\u040a\u0490'() ".indexOf(ch);
            if (i > -1)
                stringBuilder.append("we\u0259\u025brt\u00f0\u03b8\u028a\u028c\u026a\u0254pa\u00e6s\u0283\u0292dfg\u02a4hjklz\u02a7vbn\u014bm\u02c8() ".charAt(i));
            else if (ch == '‚')
                stringBuilder.append("ɔː");
            else if (ch == 'ѓ')
                stringBuilder.append("uː");
            else if (ch == 'Ѓ')
                stringBuilder.append("ɑː");
            else if (ch == 'Ђ')
                stringBuilder.append("iː");
            else if (ch == '„')
                stringBuilder.append("ɜː");
        }
        return stringBuilder.toString();
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.hypot(dx, dy);
    }

    public static float distanceToFurthestCorner(float pointX, float pointY, float left, float top, float right, float bottom) {
        float topLeft = distance(pointX, pointY, left, top);
        float topRight = distance(pointX, pointY, right, top);
        float bottomRight = distance(pointX, pointY, right, bottom);
        float bottomLeft = distance(pointX, pointY, left, bottom);
        if (topLeft > topRight && topLeft > bottomRight && topLeft > bottomLeft) {
            return topLeft;
        } else {
            return topRight > bottomRight && topRight > bottomLeft ? topRight : (bottomRight > bottomLeft ? bottomRight : bottomLeft);
        }
    }

    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean objectsEqual(Object first, Object second) {
        return first == second || first != null && first.equals(second);
    }

    public static void exportDeckToWriter(DatabaseHelper dbHelper, long deckId, BufferedWriter writer) {
        Dictionary dictionary = dbHelper.getDictionary(deckId);
        try {
            writer.write(dictionary.getTitle());
            writer.newLine();
            if (dictionary.locale != null) {
                writer.write(dictionary.locale.toString());
                writer.newLine();
            }
            writer.newLine();
            Cursor cursor = dbHelper.getAllEntries(deckId);
            while (cursor.moveToNext()) {
                Entry entry = dbHelper.readEntry(cursor);
                writer.write(entry.word);
                writer.newLine();
                if (!TextUtils.isEmpty(entry.getTranscription())) {
                    writer.write(Entry.addBrackets(entry.getTranscription()));
                    writer.newLine();
                }
                writer.write(entry.definition);
                writer.newLine();
                Cursor usages = dbHelper.getAllUsages(entry.entryId);
                while (usages.moveToNext()) {
                    writer.write(dbHelper.readUsage(usages).toString());
                    writer.newLine();
                }
                usages.close();
                writer.newLine();
            }
            cursor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getThemeValueOrDefault(Context context, int attributeResId, int defaultValue) {
        TypedValue typedValue = resolveThemeValue(context, attributeResId);
        int value;
        if (typedValue != null) {
            value = typedValue.data;
        } else {
            value = defaultValue;
        }

        return value;
    }

    public static int getViewThemeValue(View view, int attributeResId) {
        Context context = view.getContext();
        Class<?> viewClass = view.getClass();
        return getRequiredThemeValue(context, attributeResId, viewClass.getCanonicalName());
    }

    public static ViewGroup findContentView(View sourceView) {
        if (sourceView == null)
            return null;

        View rootView = sourceView.getRootView();

        ViewGroup rootGroup = (ViewGroup) rootView.findViewById(android.R.id.content);
        if (rootGroup != null)
            return rootGroup;

        if (rootView != sourceView && (rootView instanceof ViewGroup))
            return (ViewGroup) rootView;

        return null;
    }

    public static float lerp(float start, float end, float fraction) {
        return (1.0F - fraction) * start + end * fraction;
    }

    public static boolean isStateChangeAllowed(int oldState, int newState) {
        if (oldState == 5) {
            if (newState != 5) {
                return true;
            }
            oldState = 5;
        }
        if (oldState == 6 && newState != 6 && newState != 5) {
            return true;
        }
        if (oldState == 4 && newState != 4) {
            return true;
        }
        if (oldState == 3 && (newState == 2 || newState == 7 || newState == 1 || newState == 8)) {
            return true;
        }
        return oldState == 2 && (newState == 1 || newState == 8);
    }

    public static long readUnsignedInt(byte[] bytes, int startPos) {
        return (readUnsignedShort(bytes, startPos) | readUnsignedShort(bytes, startPos + 2) << 16) & 0xffffffffL;
    }

    public static int toClampedInt(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    public static boolean isHalfExpandedState(int state) {
        return state == 5 || state == 6 || state == 4;
    }

    public static int readUnsignedShort(byte[] bytes, int startPos) {
        return (bytes[startPos] & 0xff) | (bytes[startPos + 1] & 0xff) << 8;
    }

    public static boolean isTrackingState(int state) {
        return state == 2 || state == 7 || state == 3;
    }
}
