package plugin.siren.Utils.Sect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Land.LandPermissions;

/**
 * One building a sect has raised: its type, the chunk it is stamped on, whether the sect's Dao
 * presses on cultivators inside it, and its own land rules for members and outsiders.
 * {@link #encode()} flattens it to one colon-separated line, {@link #decode(String)} parses it
 * back tolerantly; {@link Sect} keeps the lines semicolon-joined.
 */
public final class SectBuilding {

    private final String typeId;
    private final String world;
    private final int chunkX;
    private final int chunkZ;
    private boolean daoEnabled;
    /** Allow mask for outsiders; zero (nothing allowed) by default, as on the hall. */
    private int outsiderAllow;
    /** Deny mask for members; zero (everything allowed) by default, as on the hall. */
    private int memberDeny;

    public SectBuilding(@Nonnull String typeId, @Nonnull String world, int chunkX, int chunkZ,
                        boolean daoEnabled) {
        this(typeId, world, chunkX, chunkZ, daoEnabled, 0, 0);
    }

    private SectBuilding(@Nonnull String typeId, @Nonnull String world, int chunkX, int chunkZ,
                         boolean daoEnabled, int outsiderAllow, int memberDeny) {
        this.typeId = typeId;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.daoEnabled = daoEnabled;
        this.outsiderAllow = outsiderAllow;
        this.memberDeny = memberDeny;
    }

    /** The {@link plugin.siren.Utils.Config.SectBuildingType} id this building was raised as. */
    @Nonnull public String getTypeId() { return typeId; }
    @Nonnull public String getWorld() { return world; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }

    /** Whether the sect's Dao presses on cultivators inside; off makes the chunk neutral ground. */
    public boolean isDaoEnabled() { return daoEnabled; }

    public void setDaoEnabled(boolean daoEnabled) { this.daoEnabled = daoEnabled; }

    /** Whether this building stands on the given chunk. A null world never matches. */
    public boolean isAt(@Nullable String world, int chunkX, int chunkZ) {
        return this.world.equals(world) && this.chunkX == chunkX && this.chunkZ == chunkZ;
    }

    /** What non-members may do here. Nothing by default. */
    @Nonnull
    public LandPermissions getOutsiderPermissions() {
        return LandPermissions.of(outsiderAllow);
    }

    public void setOutsiderPermissions(@Nonnull LandPermissions permissions) {
        this.outsiderAllow = permissions.mask();
    }

    /** What sect members may do here. Everything by default (the deny mask reads inverted). */
    @Nonnull
    public LandPermissions getMemberPermissions() {
        return LandPermissions.of(~memberDeny);
    }

    public void setMemberPermissions(@Nonnull LandPermissions permissions) {
        this.memberDeny = LandPermissions.ALL.mask() & ~permissions.mask();
    }

    /** {@code typeId:world:chunkX:chunkZ:dao:outsiderAllow:memberDeny}, with dao as {@code 1} or {@code 0}. */
    @Nonnull
    public String encode() {
        // Neither the type id nor the world name is escaped, so a ':' or ';' inside either makes
        // the line unreadable on load; type ids come from config and world names have neither.
        return typeId + ":" + world + ":" + chunkX + ":" + chunkZ + ":" + (daoEnabled ? '1' : '0')
                + ":" + outsiderAllow + ":" + memberDeny;
    }

    /** Parse one saved line back into a building; a malformed line returns {@code null}. */
    @Nullable
    public static SectBuilding decode(@Nullable String encoded) {
        if (encoded == null || encoded.isBlank()) return null;
        String[] parts = encoded.split(":", -1);
        if (parts.length != 7 || parts[0].isBlank() || parts[1].isBlank()) return null;
        try {
            return new SectBuilding(parts[0].trim(), parts[1].trim(),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    // Only "0" switches the Dao off; an empty or any other flag reads as on.
                    !"0".equals(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()), Integer.parseInt(parts[6].trim()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
