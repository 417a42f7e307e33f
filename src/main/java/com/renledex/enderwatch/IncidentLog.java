/*
 * Keeps every player's incidents in memory under their uuid string and persists them to
 * incidents.db in the plugin data folder, one line per incident as the uuid, a semicolon and the
 * serialized incident. The constructor creates the folder and loads the file, so stored incidents
 * are present before the first add. save rewrites the whole file from the map. Every method is
 * synchronized on the instance, so the listener's asynchronous save cannot interleave with adds.
 */
package com.renledex.enderwatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncidentLog {

    private final EnderWatch plugin;
    private final File dataFile;

    private final Map<String, List<Incident>> data = new HashMap<>();

    public IncidentLog(EnderWatch plugin) {
        this.plugin   = plugin;
        File dir = plugin.getDataFolder();
        if (!dir.exists()) dir.mkdirs();
        this.dataFile = new File(dir, "incidents.db");
        load();
    }

    public synchronized void add(String uuid, Incident incident) {
        data.computeIfAbsent(uuid, k -> new ArrayList<>()).add(incident);
    }

    /**
     * Returns a read-only view of the live list, so later adds for this uuid show through it; an
     * unknown uuid gives an empty list.
     */
    public synchronized List<Incident> get(String uuid) {
        List<Incident> list = data.get(uuid);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    public synchronized void clear(String uuid) {
        data.remove(uuid);
    }

    public synchronized boolean hasData(String uuid) {
        List<Incident> list = data.get(uuid);
        return list != null && !list.isEmpty();
    }

    /**
     * Flattens every player's incidents into uuid/incident pairs, sorts them newest first by
     * timestamp and keeps the first limit; a limit above the total returns everything.
     */
    public synchronized List<Map.Entry<String, Incident>> getRecent(int limit) {
        List<Map.Entry<String, Incident>> all = new ArrayList<>();
        for (Map.Entry<String, List<Incident>> entry : data.entrySet()) {
            for (Incident i : entry.getValue()) {
                all.add(new AbstractMap.SimpleEntry<>(entry.getKey(), i));
            }
        }
        all.sort((a, b) -> Long.compare(b.getValue().timestamp, a.getValue().timestamp));
        return all.subList(0, Math.min(limit, all.size()));
    }

    public synchronized void save() {
        // FileOutputStream truncates the file, so players removed with clear also vanish from disk
        // on the next save.
        try (PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(dataFile), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, List<Incident>> entry : data.entrySet()) {
                for (Incident i : entry.getValue()) {
                    pw.println(entry.getKey() + ";" + i.serialize());
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save incidents: " + e.getMessage());
        }
    }

    private synchronized void load() {
        if (!dataFile.exists()) return;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Splits at the first semicolon, leaving any later ones in the payload. Lines
                // without one, and payloads that deserialize to null, are skipped.
                int sep = line.indexOf(';');
                if (sep < 0) continue;
                String uuid = line.substring(0, sep);
                String payload = line.substring(sep + 1);
                Incident i = Incident.deserialize(payload);
                if (i != null) {
                    data.computeIfAbsent(uuid, k -> new ArrayList<>()).add(i);
                }
            }
        } catch (IOException e) {
            // An I/O error partway through keeps the entries already read.
            plugin.getLogger().severe("Failed to load incidents: " + e.getMessage());
        }
    }
}
