/*
 * Stand-in for the SilverStream API: reads a metadata tree from a plain text file of this
 * stand-in's own format (README.md, "SilverStream metadata files"). A line "TYPE [name]" starts a
 * node, a line "key = value" sets a property of the node above it, and a line indented deeper
 * than a node belongs to that node. A value written [a, b] is a String[]; any other value is a
 * String. Blank lines and lines starting with # are skipped.
 */
package com.sssw.rt.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

public class MetaDataParser {

    /** Returns the file's one top node, with the nodes below it as its children. */
    public static MetaData fromFile(String fileName) throws IOException, MalformedMetaDataException {
        MetaData root = null;
        Deque<MetaData> nodes = new ArrayDeque<>();
        Deque<Integer> indents = new ArrayDeque<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8)) {
            lineNo++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int indent = line.indexOf(text);
            // The node this line belongs to is the nearest one above it that is indented less.
            while (!indents.isEmpty() && indents.peek() >= indent) {
                indents.pop();
                nodes.pop();
            }
            int equals = text.indexOf('=');
            if (equals >= 0) {
                if (nodes.isEmpty()) {
                    throw new MalformedMetaDataException(fileName + ":" + lineNo + ": property outside a node");
                }
                nodes.peek().setValue(text.substring(0, equals).trim(), parseValue(text.substring(equals + 1).trim()));
                continue;
            }
            MetaData node = new MetaData();
            String[] typeAndName = text.split("\\s+", 2);
            node.setType(typeAndName[0]);
            if (typeAndName.length > 1) {
                node.setValue(MetaData.NAME, typeAndName[1]);
            }
            if (!nodes.isEmpty()) {
                nodes.peek().addChild(node);
            } else if (root == null) {
                root = node;
            } else {
                throw new MalformedMetaDataException(fileName + ":" + lineNo + ": a second top node");
            }
            nodes.push(node);
            indents.push(indent);
        }
        if (root == null) {
            throw new MalformedMetaDataException(fileName + ": no node");
        }
        return root;
    }

    private static Object parseValue(String value) {
        if (!value.startsWith("[") || !value.endsWith("]")) {
            return value;
        }
        String[] items = value.substring(1, value.length() - 1).split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }
}
