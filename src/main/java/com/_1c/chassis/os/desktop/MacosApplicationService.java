/*
 * Registers or unregisters a macOS application bundle with Launch Services. Each method checks
 * that the path is non-null and absolute, then delegates to the lsregister wrapper. Only after
 * that succeeds does it pass a readable description of the change to the optional consumer. The
 * protocol list is not sent to lsregister and only appears in that description.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Реализация операций для macOS
 */
public class MacosApplicationService implements IMacosApplicationService {

	private final MacosLaunchServicesRegister lsregister;

	public MacosApplicationService() {
		this.lsregister = new MacosLaunchServicesRegister();
	}

	@Override
	public void registerApplication(Path path,
			List<String> protocols, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(path != null, "path must not be null");
		Preconditions.checkArgument(path.isAbsolute(), "path must be absolute");

		// An OsDesktopException from lsregister propagates here, so the consumer is never told
		// about a change that did not happen.
		lsregister.register(path);

		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer
					.accept(IMessagesList.Messages.macosAppRegistrationCreated(path.toString(), protocols));
		}
	}

	@Override
	public void unregisterApplication(Path path, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(path != null, "path must not be null");
		Preconditions.checkArgument(path.isAbsolute(), "path must be absolute");

		lsregister.unregister(path);

		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer.accept(IMessagesList.Messages.macosAppRegistrationRemoved(path.toString()));
		}
	}

}
