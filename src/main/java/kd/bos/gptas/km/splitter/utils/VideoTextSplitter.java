/*
 * Groups transcript lines into paragraphs keyed by a start time in seconds. splits walks the
 * lines: a line whose last space-separated word is a timestamp opens a new Paragraph, and later
 * lines are appended to it. convertTimeToSeconds turns that timestamp into seconds. Text with no
 * timestamp at all becomes one paragraph at time 0.
 */
package kd.bos.gptas.km.splitter.utils;

import java.util.ArrayList;
import java.util.List;

public class VideoTextSplitter {


    /**
     * Whole-string match of hh:mm:ss or mm:ss, each field two digits; the minute and second fields
     * start with 0–6.
     */
    private static final String TIME_PATTERN = "[0-9]{2}:[0-6][0-9]:[0-6][0-9]|[0-6][0-9]:[0-6][0-9]";

    /**
     * One transcript segment: the lines after a timestamp line, joined by '\n', plus that
     * timestamp in seconds.
     */
    public static class Paragraph {
        private StringBuilder content;
        private int time;

        public Paragraph(int time) {
            this.time = time;
        }

        public void addLine(String line) {
            // The first line creates the builder without a leading newline; later lines are
            // preceded by '\n'.
            if (content == null) {
                content = new StringBuilder();
            } else {
                content.append("\n");
            }
            content.append(line);
        }

        public String getContent() {
            return content.toString();
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }
    public static List<Paragraph> splits(String text) {
        // Splitting on single CR or LF turns each CRLF into an extra empty element, which the
        // blank check below skips.
        String[] lines = text.split("[\r\n]");
        List<Paragraph> paragraphs = new ArrayList<Paragraph>();
        Paragraph currentParagraph = null;
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.split(" ");
            // Only the last word is tested. The timestamp line's own text is not added to any
            // paragraph, and lines before the first timestamp are dropped.
            String time = parts[parts.length - 1];
            if (time.matches(TIME_PATTERN)) {
                // 如果是新的时间戳，则开始新段落
                int timeInSeconds = convertTimeToSeconds(time);
                currentParagraph = new Paragraph(timeInSeconds);
                paragraphs.add(currentParagraph);
            } else if (currentParagraph != null) {
                // 如果当前有段落，则将行添加到当前段落
                currentParagraph.addLine(line);
            }
        }
        // Fallback keeps the whole original text as one paragraph at time 0.
        if (paragraphs.isEmpty()) {
            Paragraph paragraph = new Paragraph(0);
            paragraph.addLine(text);
            paragraphs.add(paragraph);
        }

        return paragraphs;
    }

    private static int convertTimeToSeconds(String time) {
        if (time == null || !time.matches(TIME_PATTERN)) {
            throw new IllegalArgumentException("Invalid time: " + time);
        }
        String[] parts = time.split(":");
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        // Example: "01:02:03" gives 3600 + 120 + 3 = 3723; "05:07" gives 5 * 60 + 7 = 307.
        if (parts.length == 3) {
            hours = Integer.parseInt(parts[0]);
            minutes = Integer.parseInt(parts[1]);
            seconds = Integer.parseInt(parts[2]);
        }
        if (parts.length == 2) {
            minutes = Integer.parseInt(parts[0]);
            seconds = Integer.parseInt(parts[1]);
        }
        if (parts.length == 1 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid time format: " +time);
        }
        return hours * 3600 + minutes * 60 + seconds;
    }
}
