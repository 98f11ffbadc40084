/*
 * An 18x18 icon button bound to an integer processor variable. A click does not write the variable
 * directly. It finds the mode after the one matching the current value and invokes that mode's
 * processor action. Modes match only an exact integral numeric value. Checks run in stages:
 * validate() checks the mode list and the Common fields. validateDefinition() checks the default
 * value and the actions against the declared processors. validateHostType() and validateHost()
 * check the live host.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ElementSnapshot;
import zone.moddev.mc.lib.gui.model.ProcessorVariable;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.TooltipContext;
import zone.moddev.mc.lib.gui.runtime.ScreenClick;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.feature.ProcessorAction;

/**
 * Icon button that advances an integer processor variable through its modes.
 */
public class CycleButtonElement implements ButtonControl {
	private final Common common;
	private final ProcessorVariable variable;
	/**
	 * List order is the cycle order. The last mode wraps to the first.
	 */
	private final List<Mode> modes;

	public record Mode(int value, ResourceLocation icon, Text label, Optional<Text> tooltip,
					   ResourceLocation action) {
		public Mode {
			Objects.requireNonNull(icon);
			Objects.requireNonNull(label);
			Objects.requireNonNull(tooltip);
			Objects.requireNonNull(action);
		}
	}

	public CycleButtonElement(Common common, String variable, List<Mode> modes) {
		this.common = Objects.requireNonNull(common);
		this.variable = ProcessorVariable.parse(variable);
		this.modes = List.copyOf(modes);
	}

	@Override public Common common() { return common; }
	public ProcessorVariable variable() { return variable; }
	public List<Mode> modes() { return modes; }
	@Override public boolean flat() { return false; }
	@Override public Optional<Text> text() { return Optional.empty(); }
	@Override public boolean interactive() { return true; }
	@Override public int[] measure(TextMeasure measure) { return new int[]{18, 18}; }

	public Optional<Mode> modeFor(Object value) {
		if (!(value instanceof Number number)) return Optional.empty();
		int current = number.intValue();
		// Non-integral or out-of-int numbers fail here. For example, 2.5 gives intValue 2 but
		// doubleValue 2.5, so it is empty, while 2.0 matches a mode of value 2.
		if (number.doubleValue() != current) return Optional.empty();
		// The first match wins; validate() guarantees the values are unique.
		return modes.stream().filter(mode -> mode.value() == current).findFirst();
	}

	public Mode nextMode(Object value) {
		// An unmatched value gives -1, so the cycle restarts at index 0. With three modes, index 2
		// gives (2+1)%3 = 0. This depends on validate() ensuring there are at least two modes.
		int current = modeFor(value).map(modes::indexOf).orElse(-1);
		return modes.get((current + 1) % modes.size());
	}

	@Override public Optional<ResourceLocation> iconFor(Object value) {
		// When no mode matches, the first mode's icon is shown; the label has no such fallback.
		return modeFor(value).or(() -> modes.stream().findFirst()).map(Mode::icon);
	}

	@Override public Optional<Text> labelFor(Object value) {
		return modeFor(value).map(Mode::label);
	}

	@Override public void appendTooltip(TooltipContext context, List<Component> rows) {
		// The mode label and its optional tooltip come first; the default rows are appended
		// whether or not a mode matched.
		modeFor(context.value()).ifPresent(mode -> {
			rows.add(context.text(mode.label()));
			mode.tooltip().ifPresent(text -> rows.add(context.text(text)));
		});
		context.appendDefaults(rows);
	}

	@Override
	public void validate() {
		ButtonControl.super.validate();
		// The list must hold 2 to 256 modes, and distinct values must equal the mode count, so
		// duplicates fail.
		if (modes.size() < 2 || modes.size() > 256
			|| modes.stream().map(Mode::value).distinct().count() != modes.size())
			throw new IllegalArgumentException("cycle-button requires 2..256 modes with unique values");
		if (common.tooltip().isEmpty())
			throw new IllegalArgumentException("cycle-button needs a tooltip saying how to cycle");
		// The button is driven only by its variable and the mode actions, so any value, max,
		// click, interaction or JEI recipe configuration is rejected.
		if (common.value().isPresent() || common.max().isPresent() || common.clicks().any()
			|| common.interaction().isPresent() || !common.jeiRecipes().isEmpty())
			throw new IllegalArgumentException("cycle-button owns its variable and mode actions");
	}

	private Processor<?> processor(ScreenHost host) {
		// A host without screen features cannot supply processors.
		if (host.screenFeatures() == null)
			throw new IllegalArgumentException("cycle-button requires processor state");
		return host.screenFeatures().findProcessor(variable.processor())
			.orElseThrow(() -> new IllegalArgumentException("Unknown processor: " + variable.processor()));
	}

	private void validateActions(Processor<?> processor) {
		for (Mode mode : modes) {
			// Each mode's action must be a key in the processor's action map.
			if (!processor.actions().containsKey(mode.action()))
				throw new IllegalArgumentException("Unknown cycle mode action: " + mode.action());
		}
	}

	@Override public void validateDefinition(Map<String, Processor<?>> processors) {
		// The declared default must map to a mode, or the button would start in no mode.
		if (modeFor(variable.defaultValue(processors)).isEmpty())
			throw new IllegalArgumentException("cycle-button variable default must match a declared integer mode");
		validateActions(processors.get(variable.processor()));
	}

	@Override public void validateHostType(Class<?> type) {
		if (!ScreenHost.class.isAssignableFrom(type))
			throw new IllegalArgumentException("cycle-button requires a ScreenHost");
	}

	@Override public void validateHost(ScreenHost host) {
		// The read is done for its checks; its result is discarded.
		variable.read(host);
		validateActions(processor(host));
	}

	@Override public Optional<ElementSnapshot> snapshot(ScreenHost host) {
		// The second argument is the highest mode index, for example 2 for three modes.
		return Optional.of(new ElementSnapshot(variable.read(host), modes.size() - 1));
	}

	@Override public boolean interact(ScreenClick click) {
		// Only button 0 with option 0 on a ScreenHost block entity is handled; anything else
		// reports not handled.
		if (click.button() != 0 || click.option() != 0
			|| !(click.menu().blockEntity instanceof ScreenHost host)) return false;
		// The next mode is taken from the live value at click time.
		Mode next = nextMode(variable.read(host));
		ProcessorAction.Result result = processor(host).invoke(next.action(), click.player());
		// Any processor message is shown to the player as an overlay message.
		result.message().ifPresent(message -> click.player().displayClientMessage(message, true));
		return result.accepted();
	}

	@Override public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
			&& common.equals(((CycleButtonElement) other).common)
			&& variable.equals(((CycleButtonElement) other).variable)
			&& modes.equals(((CycleButtonElement) other).modes);
	}

	@Override public int hashCode() { return Objects.hash(common, variable, modes); }
	@Override public String toString() {
		return "CycleButtonElement[common=" + common + ",variable=" + variable + ",modes=" + modes + "]";
	}
}
