package seesaw.shadowpuppet.co.seesaw;

/** A class that provides constant definitions in place of build-time manifest properties. */
public final class Manifest {

  public static final class permission {

    /**
     * The permission name carries the app package prefix, keeping it specific to this app.
     */
    public static final String C2D_MESSAGE =
        "seesaw.shadowpuppet.co.seesaw.permission.C2D_MESSAGE";
  }
}
