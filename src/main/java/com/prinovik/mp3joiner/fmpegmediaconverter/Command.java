package com.prinovik.mp3joiner.fmpegmediaconverter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class for constructing a chain of commands
 */
public class Command implements Parcelable {
	private static final String COMMAND_SEPARATOR = "\n";
	private String mCommand;

	private Command(String commandStr) {
		this.mCommand = commandStr;
	}

	public ArrayList<String> getCommandList() {
		String[] array = mCommand.split(COMMAND_SEPARATOR);
		return new ArrayList<>(Arrays.asList(array));
	}

	public String getCommandChain() {
		return mCommand;
	}

	public static class Builder {
		StringBuilder commandBuilder;
		private static final String OPTION_PREFIX = "-";

		public Builder() {
			commandBuilder = new StringBuilder();
		}

		/**
		 * Adds a command with the key (-key) and the value
		 *
		 * @param key   e.g -r for command -r 25
		 * @param value e.g 25 for command -r 25
		 * @return the builder object
		 */
		public Builder addCommand(String key, String value) {
			if (key != null) {
				commandBuilder.append(COMMAND_SEPARATOR);
				if (!key.startsWith(OPTION_PREFIX)) {
					commandBuilder.append(OPTION_PREFIX);
				}
				commandBuilder.append(key.trim());
				if (value != null) {
					commandBuilder.append(COMMAND_SEPARATOR).append(value.trim());
				}
			}
			return this;
		}

		/**
		 * Adds a command option eg -y
		 *
		 * @param option the command options
		 */
		public Builder addOption(String option) {
			if (option != null) {
				commandBuilder.append(COMMAND_SEPARATOR);
				if (!option.startsWith(OPTION_PREFIX)) {
					commandBuilder.append(OPTION_PREFIX);
				}
				commandBuilder.append(option.trim());
			}
			return this;
		}

		/**
		 * This method adds a command value
		 * e.g for addCommand("-r", "25") ,25 would be added to the command chain
		 *
		 * @param value the value of the command mOption
		 */
		public Builder addValue(String value) {
			if (value != null) {
				commandBuilder.append(COMMAND_SEPARATOR);
				commandBuilder.append(value.trim());
			}
			return this;
		}

		/**
		 * Builds a command from the commands stored
		 *
		 * @return command to be executed
		 */
		public Command build() {
			return new Command(commandBuilder.toString().trim());
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mCommand);
	}

	protected Command(Parcel in) {
		this.mCommand = in.readString();
	}

	public static final Parcelable.Creator<Command> CREATOR = new Parcelable.Creator<Command>() {
		@Override
		public Command createFromParcel(Parcel source) {
			return new Command(source);
		}

		@Override
		public Command[] newArray(int size) {
			return new Command[size];
		}
	};
}
