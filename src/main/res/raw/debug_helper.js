// Helpers for looking into the scripts' context from the console.
function dump(value) {
	return JSON.stringify(value, null, 2);
}
