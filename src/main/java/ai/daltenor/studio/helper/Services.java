/*
 * Bundles the helper's service objects. They are set once through the constructor and read through
 * public final fields, so the references never change after construction; the class has no
 * behavior of its own and performs no checks on what it receives, null included.
 */
package ai.daltenor.studio.helper;

import ai.daltenor.studio.helper.capture.ShellCapture;
import ai.daltenor.studio.helper.device.MotionSink;
import ai.daltenor.studio.helper.device.ThreadScheduler$$ExternalSyntheticLambda2;
import ai.daltenor.studio.helper.device.UiAutomationDevice;
import ai.daltenor.studio.helper.ime.ImeController;
import ai.daltenor.studio.helper.ime.ImeMarker;
import ai.daltenor.studio.helper.input.InputCoordinator;
import ai.daltenor.studio.helper.lease.Lease;

/**
 * Holds the helper's wired service instances.
 */
public final class Services {
  public final UiAutomationDevice device;
  /**
   * scheduler and runner share the type ImeMarker but are separate fields, so callers must pick
   * the right one by field name, not by type.
   */
  public final ImeMarker scheduler;
  public final Lease lease;
  public final InputCoordinator input;
  public final MotionSink touchSink;
  public final Helper$$ExternalSyntheticLambda4 sleeper;
  public final ImeController ime;
  public final ServiceImeInput imeInput;
  public final ShellCapture capture;
  public final ImeMarker runner;
  /**
   * A plain count of milliseconds, fixed for the life of this object like every other field here.
   */
  public final long idleReleaseMs;
  public final ThreadScheduler$$ExternalSyntheticLambda2 terminate;

  public Services(
      UiAutomationDevice device,
      ImeMarker scheduler,
      Lease lease,
      InputCoordinator input,
      MotionSink touchSink,
      Helper$$ExternalSyntheticLambda4 sleeper,
      ImeController ime,
      ServiceImeInput imeInput,
      ShellCapture capture,
      ImeMarker runner,
      long idleReleaseMs,
      ThreadScheduler$$ExternalSyntheticLambda2 terminate) {
    this.device = device;
    this.scheduler = scheduler;
    this.lease = lease;
    this.input = input;
    this.touchSink = touchSink;
    this.sleeper = sleeper;
    this.ime = ime;
    this.imeInput = imeInput;
    this.capture = capture;
    this.runner = runner;
    this.idleReleaseMs = idleReleaseMs;
    this.terminate = terminate;
  }
}
