package com.smartfoxserver.admin.helper;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.api.ISFSApi;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.SFSRoomSettings;
import com.smartfoxserver.exceptions.SFSRoomException;
import com.smartfoxserver.util.IAdminHelper;

import java.time.Duration;

public class RoomAdminHelper implements IAdminHelper {
    private Room room;

    public RoomAdminHelper(Room room) {
        this.room = room;
    }

    private ISFSApi sfsAPI() {
        return SmartFoxServer.getInstance().getAPIManager().getSFSApi();
    }

    public void setName(Object value) throws SFSRoomException {
        String roomName = (String) value;
        sfsAPI().changeRoomName(room.getOwner(), room, roomName);
    }

    public void setPassword(Object value) throws SFSRoomException {
        String password = (String) value;
        sfsAPI().changeRoomPassword(room.getOwner(), room, password);
    }

    public void setMaxUsers(Object value) throws SFSRoomException {
        // A null value throws NullPointerException on unboxing, and a non-Integer value throws
        // ClassCastException.
        int maxUsers = (Integer) value;
        // Capacity is set as a pair, so the current spectator limit is passed back to keep it
        // unchanged.
        sfsAPI().changeRoomCapacity(room.getOwner(), room, maxUsers, room.getMaxSpectators());
    }

    public void setMaxSpectators(Object value) throws SFSRoomException {
        int maxSpectators = (Integer) value;
        // The current user limit is passed back so only the spectator limit changes.
        sfsAPI().changeRoomCapacity(room.getOwner(), room, room.getMaxUsers(), maxSpectators);
    }

    public String getOwnerName() {
        if (room.getOwner() != null) return room.getOwner().getName();
        return "[server]";
    }

    public String getUptime() {
        Duration duration = Duration.ofMillis(room.getLifeTime());
        // toHours is a total rather than a part, so hours are not capped at 23. For example,
        // 90061000 ms gives "25h 01m 01s".
        return String.format("%02dh %02dm %02ds", duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
    }

    public boolean getUseWordsFilter() {
        return room.isUseWordsFilter();
    }

    public Object getExtension() {
        if (room.getExtension() != null) return room.getExtension();
        // Callers get a placeholder object instead of null when the room has no extension.
        return new FakeNullExtension();
    }

    public String getFlags() {
        StringBuffer flags = new StringBuffer();

        for (int i = 0; i < SFSRoomSettings.values().length; i++) {
            if (room.isFlagSet(SFSRoomSettings.values()[i])) {
                flags.append(SFSRoomSettings.values()[i].toString());
                flags.append(",");
            }
        }
        // Without this guard an empty buffer would make the substring end index -1 and throw. With
        // no flags set, the result is an empty string.
        if (flags.length() == 0) return "";

        // This drops the trailing comma left by the loop.
        return flags.substring(0, flags.length() - 1);
    }

    public String getAvailableFlags() {
        StringBuffer flags = new StringBuffer();

        for (int i = 0; i < SFSRoomSettings.values().length; i++) {
            flags.append(SFSRoomSettings.values()[i].toString());
            if (i < SFSRoomSettings.values().length - 1) flags.append(",");
        }
        return flags.toString();
    }
}
