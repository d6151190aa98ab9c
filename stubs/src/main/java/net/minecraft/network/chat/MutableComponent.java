// Stand-in of Minecraft: a component that can be appended to and styled.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final Contents contents;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(Contents contents) {
        this.contents = contents;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        // Formats pile up in a list, so repeated or clashing formats stay and their order matters
        // to equals; Minecraft merges them into one Style, where a new color replaces the old one.
        formats.add(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.formats.addAll(Arrays.asList(formats));
        return this;
    }

    Contents contents() {
        return contents;
    }

    List<Component> siblings() {
        return siblings;
    }

    List<ChatFormatting> formats() {
        return formats;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(contents.text());
        for (Component s : siblings) {
            b.append(s.getString());
        }
        return b.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(contents);
        c.siblings.addAll(siblings);
        c.formats.addAll(formats);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent m && contents.equals(m.contents)
                && siblings.equals(m.siblings) && formats.equals(m.formats));
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, siblings, formats);
    }

    @Override
    public String toString() {
        // Gives the plain text, while Minecraft's toString describes the contents, siblings and
        // style.
        return getString();
    }

    interface Contents {
        String text();
    }

    record Literal(String value) implements Contents {
        @Override
        public String text() {
            return value;
        }
    }

    record Translatable(String key, Object[] args) implements Contents {
        /** The en_us text with %s / %n$s filled from the arguments (components by their text); "%%" is "%". */
        @Override
        public String text() {
            String pattern = Language.getInstance().getOrDefault(key);
            StringBuilder out = new StringBuilder();
            int next = 0;
            int i = 0;
            while (i < pattern.length()) {
                char c = pattern.charAt(i);
                if (c != '%' || i + 1 >= pattern.length()) {
                    out.append(c);
                    i++;
                    continue;
                }
                char d = pattern.charAt(i + 1);
                if (d == '%') {
                    out.append('%');
                    i += 2;
                    continue;
                }
                if (d == 's') {
                    out.append(arg(next++, "%s"));
                    i += 2;
                    continue;
                }
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                    int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(arg(index, pattern.substring(i, j + 2)));
                    i = j + 2;
                    continue;
                }
                out.append(c);
                i++;
            }
            return out.toString();
        }

        private String arg(int index, String placeholder) {
            if (index < 0 || index >= args.length) {
                // A missing argument leaves its placeholder in the text, while Minecraft falls
                // back to showing the key.
                return placeholder;
            }
            Object a = args[index];
            return a instanceof Component comp ? comp.getString() : String.valueOf(a);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Translatable t && key.equals(t.key) && Arrays.equals(args, t.args);
        }

        @Override
        public int hashCode() {
            return 31 * key.hashCode() + Arrays.hashCode(args);
        }

        @Override
        public String toString() {
            return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        }
    }
}
