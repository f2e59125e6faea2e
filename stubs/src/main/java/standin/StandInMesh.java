// The stand-in for the mesh lights themselves (the devices are not rebuilt): an in-process mesh whose
// lights are given by whoever runs the app, a test through add(), the start command through a file
// named by the system property "standin.lights" (one light a line: MAC type meshName password
// address). Each light acts on the command bytes the app sends and answers with the notifications
// the app parses. Reply opcodes: 0xDC online status, 0xD4 group list, 0xC1 scene, 0xE7 alarm,
// 0xEB user-all, 0xC8 device state, 0xDB query status.
package standin;

import com.telink.bluetooth.light.NotificationInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public final class StandInMesh {
    /** The mesh a new or kicked-out light belongs to. */
    public static final String FACTORY_NAME = "Smart_mesh";
    public static final String FACTORY_PASSWORD = "8888";

    public static class Light {
        public final String mac;
        public final int type;
        public String meshName;
        public String password;
        public int address;
        public boolean online = true;
        public boolean on = true;
        public int brightness = 100;
        public int colorTemperature = 100;
        public int color = 0xFFFFFF;
        public int mode = 1;
        public int cycle;
        public String firmware = "V1.0";
        public final List<Integer> groups = new ArrayList<>();
        /** Scene id to [brightness, R, G, B, colour temperature, mode]. */
        public final Map<Integer, byte[]> scenes = new TreeMap<>();
        /** Alarm id to the 8 bytes after the operation byte of the alarm command. */
        public final Map<Integer, byte[]> alarms = new TreeMap<>();
        public final int[] remoteGroups = new int[4];

        Light(String mac, int type, String meshName, String password, int address) {
            this.mac = mac;
            this.type = type;
            this.meshName = meshName;
            this.password = password;
            this.address = address;
            // Built in, as the app takes for a new light: the night scene of the light (1) and of
            // its groups (9, 17, ..., 65), at brightness 7, white, colour temperature 0, CT mode.
            for (int id = 1; id <= 65; id += 8) scenes.put(id, new byte[]{7, -1, -1, -1, 0, 1});
        }

        boolean addressed(int dst) {
            return dst == 0xFFFF || dst == address || groups.contains(dst);
        }
    }

    private static final List<Light> LIGHTS = new ArrayList<>();

    static {
        String file = System.getProperty("standin.lights");
        if (file != null) {
            try {
                for (String line : Files.readAllLines(Paths.get(file))) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length == 5) add(f[0], Integer.parseInt(f[1]), f[2], f[3], Integer.parseInt(f[4]));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A light with MAC "AA:BB:CC:DD:EE:FF", type code (1, 2, 14, 15, 20), mesh and address; on, full brightness. */
    public static synchronized Light add(String mac, int type, String meshName, String password, int address) {
        Light light = new Light(mac, type, meshName, password, address);
        LIGHTS.add(light);
        return light;
    }

    public static synchronized Light get(String mac) {
        for (Light light : LIGHTS) if (light.mac.equalsIgnoreCase(mac)) return light;
        return null;
    }

    public static synchronized void clear() {
        LIGHTS.clear();
    }

    /** Told when a light wakes or falls asleep; the connected light reports it to the phone. */
    public static Consumer<Light> onlineChanged = light -> { };

    /** A light waking up (a remote switch's button pressed) or falling asleep. */
    public static void setOnline(Light light, boolean online) {
        light.online = online;
        onlineChanged.accept(light);
    }

    /** Lights in reach advertising one of the names, or only the one with the given MAC. */
    public static synchronized List<Light> scan(String meshName, String outOfMeshName, String mac) {
        List<Light> found = new ArrayList<>();
        for (Light light : LIGHTS) {
            if (light.online && (light.meshName.equals(meshName) || light.meshName.equals(outOfMeshName))
                    && (mac == null || light.mac.equalsIgnoreCase(mac))) found.add(light);
        }
        return found;
    }

    /** A light now carrying the new name, password and address, or null when none in reach has that MAC and the old pair. */
    public static synchronized Light update(String mac, String oldName, String oldPassword, String newName, String newPassword, int address) {
        Light light = get(mac);
        if (light == null || !light.online || !light.meshName.equals(oldName) || !light.password.equals(oldPassword)) return null;
        light.meshName = newName;
        light.password = newPassword;
        light.address = address;
        return light;
    }

    /** Online status of every light of the mesh the light is in: [address, online, brightness or 0 when off, type] each. */
    public static synchronized NotificationInfo onlineStatus(Light via) {
        List<Light> mesh = mesh(via, 0xFFFF, false);
        byte[] params = new byte[mesh.size() * 4];
        for (int i = 0; i < mesh.size(); i++) {
            Light light = mesh.get(i);
            params[i * 4] = (byte) light.address;
            params[i * 4 + 1] = (byte) (light.online ? 1 : 0);
            params[i * 4 + 2] = (byte) (light.on ? light.brightness : 0);
            params[i * 4 + 3] = (byte) light.type;
        }
        return new NotificationInfo(0xDC, via.address, params);
    }

    private static List<Light> mesh(Light via, int dst, boolean reachableOnly) {
        List<Light> list = new ArrayList<>();
        for (Light light : LIGHTS) {
            if (light.meshName.equals(via.meshName) && light.password.equals(via.password)
                    && light.addressed(dst) && (light.online || !reachableOnly)) list.add(light);
        }
        return list;
    }

    /** Sends one command into the mesh through the connected light; returns the lights' replies. */
    public static synchronized List<NotificationInfo> send(Light via, int opcode, int dst, byte[] p) {
        List<NotificationInfo> replies = new ArrayList<>();
        boolean statusChanged = false;
        for (Light l : mesh(via, dst, true)) {
            switch (opcode & 0xFF) {
                case 0xD0:
                    l.on = p[0] != 0;
                    statusChanged = true;
                    break;
                case 0xD2:
                    l.brightness = p[0];
                    statusChanged = true;
                    break;
                case 0xE2:
                    if (p[0] == 0x05) l.colorTemperature = p[1];
                    else l.color = rgb(p, 1);
                    l.mode = p[0] == 0x05 ? 1 : 0;
                    break;
                case 0xD7:
                    int group = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                    if (p[0] == 0) l.groups.remove((Integer) group);
                    else if (!l.groups.contains(group) && l.groups.size() < 8) l.groups.add(group);
                    // answered with the group list, as 0xDD
                case 0xDD:
                    byte[] groups = new byte[l.groups.size() * 2];
                    for (int i = 0; i < l.groups.size(); i++) {
                        groups[i * 2] = (byte) (int) l.groups.get(i);
                        groups[i * 2 + 1] = (byte) (l.groups.get(i) >> 8);
                    }
                    replies.add(new NotificationInfo(0xD4, l.address, groups));
                    break;
                case 0xE3:
                    l.meshName = FACTORY_NAME;
                    l.password = FACTORY_PASSWORD;
                    l.groups.clear();
                    l.scenes.clear();
                    l.alarms.clear();
                    break;
                case 0xE5:
                    int id = p[1] & 0xFF;
                    byte[] alarm = l.alarms.get(id);
                    if (p[0] == 0 || p[0] == 2) l.alarms.put(id, Arrays.copyOfRange(p, 1, 9));
                    else if (p[0] == 1) l.alarms.remove(id);
                    else if (alarm != null) alarm[1] = (byte) (p[0] == 3 ? alarm[1] | 0x80 : alarm[1] & 0x7F);
                    break;
                case 0xE6:
                    byte[] reply = new byte[10];
                    reply[1] = p[1];
                    byte[] stored = l.alarms.get(p[1] & 0xFF);
                    if (stored != null) {
                        reply[0] = (byte) 0xA5;
                        System.arraycopy(stored, 0, reply, 1, 8);
                        reply[9] = (byte) l.alarms.size();
                    }
                    replies.add(new NotificationInfo(0xE7, l.address, reply));
                    break;
                case 0xEA:
                    if (p.length < 2) break;
                    NotificationInfo userAll = userAll(l, p);
                    if (userAll != null) replies.add(userAll);
                    statusChanged |= p[1] == 0x0B;
                    break;
                case 0xEC:
                    for (int i = 0; i < 4; i++) l.remoteGroups[i] = (p[i * 2] & 0xFF) | (p[i * 2 + 1] & 0xFF) << 8;
                    break;
                case 0xEE:
                    if (p.length == 0) l.scenes.clear();
                    else if (p[0] == 1) l.scenes.put(p[1] & 0xFF, Arrays.copyOfRange(p, 2, 8));
                    else l.scenes.remove(p[1] & 0xFF);
                    break;
                case 0xEF:
                    byte[] scene = l.scenes.get(p[0] & 0xFF);
                    if (scene == null) break;
                    l.on = true;
                    l.brightness = scene[0];
                    l.color = rgb(scene, 1);
                    l.colorTemperature = scene[4];
                    l.mode = scene[5];
                    statusChanged = true;
                    break;
                case 0xC0:
                    byte[] sceneReply = new byte[10];
                    byte[] saved = l.scenes.get(p[1] & 0xFF);
                    if (saved != null) {
                        sceneReply[0] = p[1];
                        System.arraycopy(saved, 0, sceneReply, 1, 6);
                    }
                    replies.add(new NotificationInfo(0xC1, l.address, sceneReply));
                    break;
                case 0xC7:
                    byte[] state = new byte[10];
                    System.arraycopy(l.firmware.getBytes(), 0, state, 1, 4);
                    replies.add(new NotificationInfo(0xC8, l.address, state));
                    break;
                case 0xDA:
                    replies.add(new NotificationInfo(0xDB, l.address, new byte[]{(byte) (l.color >> 16), (byte) (l.color >> 8),
                            (byte) l.color, (byte) l.colorTemperature, (byte) l.cycle, (byte) l.mode, (byte) (l.on ? l.brightness : 0)}));
                    break;
            }
        }
        if (statusChanged) replies.add(onlineStatus(via));
        return replies;
    }

    /** User-all command [0x0A, request, ...]; the answer's first byte is the request code plus one. */
    private static NotificationInfo userAll(Light l, byte[] p) {
        switch (p[1]) {
            case 0x01:
                byte[] mac = new byte[10];
                String[] parts = l.mac.split(":");
                mac[0] = 0x02;
                for (int i = 0; i < 6; i++) mac[6 - i] = (byte) Integer.parseInt(parts[i], 16);
                mac[7] = (byte) l.type;
                mac[8] = (byte) l.address;
                return new NotificationInfo(0xEB, l.address, mac);
            case 0x09:
                String target = String.format("%02X:%02X:%02X:%02X:%02X:%02X", p[7], p[6], p[5], p[4], p[3], p[2]);
                if (!l.mac.equalsIgnoreCase(target)) return null;
                l.address = (p[8] & 0xFF) | (p[9] & 0xFF) << 8;
                return new NotificationInfo(0xEB, l.address, new byte[]{0x0A, 0});
            case 0x0B:
                l.on = true;
                l.color = 0xFFFFFF;
                l.brightness = 100;
                l.colorTemperature = 100;
                l.mode = 1;
                return null;
            case 0x12:
                l.mode = 0x80;
                l.cycle = p[2] & 0xFF;
                return new NotificationInfo(0xEB, l.address, new byte[]{0x13, 0});
            case 0x58:
                return new NotificationInfo(0xEB, l.address, bitmap(0x59, l.scenes));
            case 0x5A:
                return new NotificationInfo(0xEB, l.address, bitmap(0x5B, l.alarms));
            case 0x64:
                byte[] groups = new byte[9];
                groups[0] = 0x65;
                for (int i = 0; i < 4; i++) {
                    groups[1 + i * 2] = (byte) l.remoteGroups[i];
                    groups[2 + i * 2] = (byte) (l.remoteGroups[i] >> 8);
                }
                return new NotificationInfo(0xEB, l.address, groups);
        }
        return null;
    }

    /** [code, bitmap]: bit y of bitmap byte x set for id 8x+y+1, ids 1..136. */
    private static byte[] bitmap(int code, Map<Integer, byte[]> ids) {
        byte[] map = new byte[18];
        map[0] = (byte) code;
        for (int id : ids.keySet()) if (id >= 1 && id <= 136) map[1 + (id - 1) / 8] |= (byte) (1 << ((id - 1) % 8));
        return map;
    }

    private static int rgb(byte[] p, int offset) {
        return (p[offset] & 0xFF) << 16 | (p[offset + 1] & 0xFF) << 8 | (p[offset + 2] & 0xFF);
    }
}
